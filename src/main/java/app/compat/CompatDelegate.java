/*
 * Gives screen logic one base class whether it runs inside a platform fragment, an AndroidX
 * fragment or directly in an activity. The constructor classifies the host once into a mode. The
 * helper methods then switch on that mode to send string lookups, preference loading, view lookup
 * and layout setup to the matching object. For combinations they do not handle, they throw
 * UnsupportedOperationException. The lifecycle, dialog and menu methods are empty defaults for
 * subclasses to override.
 */
package app.compat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.CardUtils;

public abstract class CompatDelegate {
    Activity activity;
    int mode; // 1 : android.app.Fragment; 2 : androidx.fragment.app.Fragment; 3 : no host, the activity itself; -1 : unsupported host
    Object host;

    public CompatDelegate(Activity activity, Object host) {
        this.activity = activity;
        this.host = host;
        // The AndroidX check runs before the platform one. A null host means the activity itself
        // acts as host, and any other type leaves mode at -1, so the mode-checked helpers throw.
        if (host == null) {
            mode = 3;
        } else if (host instanceof Fragment) {
            mode = 2;
        } else if (host instanceof android.app.Fragment) {
            mode = 1;
        } else {
            mode = -1;
        }
    }

    public void onCreate(Bundle savedInstanceState) {

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return null;
    }

    public Dialog onCreateDialog(int id) {
        return null;
    }

    public boolean hasOptionsMenu() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * By default this adds no items and returns true.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onStart() {

    }

    public void onStop() {

    }

    /**
     * By default every item is reported as handled, without acting on it.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    protected Activity getActivity() {
        return activity;
    }

    public Context getApplicationContext() {
        // Every supported mode resolves through the activity, so this works for fragment hosts as
        // well as the bare activity.
        if (mode == 1 || mode == 2 || mode == 3) {
            return activity.getApplicationContext();
        } else {
            throw new UnsupportedOperationException("This operation is unsupported.");
        }
    }

    public String getString(int id, Object... params) {
        String str = null;
        // Formatting goes through the host's getString, so params fill the resource's
        // placeholders. For example, id pointing at "%d cards" with params 3 gives "3 cards".
        if (mode == 1) {
            str = ((android.app.Fragment) host).getString(id, params);
        } else if (mode == 2) {
            str = ((Fragment) host).getString(id, params);
        } else if (mode == 3) {
            str = activity.getString(id, params);
        } else {
            throw new UnsupportedOperationException("This operation is unsupported.");
        }
        return str;
    }

    protected void addPreferences(int res) {
        // Preferences load only when the platform fragment is a PreferenceFragment or the activity
        // is a PreferenceActivity. Other hosts in these modes are skipped without error.
        if (mode == 1) {
            if (host instanceof PreferenceFragment) {
                ((PreferenceFragment) host).addPreferencesFromResource(res);
            }
        } else if (mode == 3) {
            if (activity instanceof PreferenceActivity) {
                ((PreferenceActivity) activity).addPreferencesFromResource(res);
            }
        } else {
            throw new UnsupportedOperationException("This operation is unsupported.");
        }
    }

    protected PreferenceManager getPreferenceManager2() {
        if (mode == 1) {
            if (host instanceof PreferenceFragment) {
                return ((PreferenceFragment) host).getPreferenceManager();
            }
        } else if (mode == 3) {
            if (activity instanceof PreferenceActivity) {
                return ((PreferenceActivity) activity).getPreferenceManager();
            }
        } else {
            throw new UnsupportedOperationException("This operation is unsupported.");
        }
        // Reached when a mode 1 or 3 host is not a preference type, so callers must handle null.
        return null;
    }

    protected View findView(int id) {
        View retView = null;
        if (mode == 1) {
            // getView() is null before the fragment's view exists or after it is destroyed. The
            // resulting exception is printed and null is returned.
            try {
                retView = ((android.app.Fragment) host).getView().findViewById(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mode == 3) {
            retView = activity.findViewById(id);
        } else {
            throw new UnsupportedOperationException("This operation is unsupported.");
        }
        return retView;
    }

    protected void setLayout(int res) {
        if (mode == 1) {
        } else if (mode == 3) {
            // After the layout is set on the activity, CardUtils runs its toolbar setup on that
            // activity.
            activity.setContentView(res);
            CardUtils.initToolbar(activity);
        } else {
            throw new UnsupportedOperationException("This operation is unsupported.");
        }
    }
}
