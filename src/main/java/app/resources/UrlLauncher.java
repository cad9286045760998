/*
 * Declares one URL-opening call, overloaded so callers can start it from an Activity or a
 * Fragment.
 */
package app.resources;

import android.app.Activity;

import androidx.fragment.app.Fragment;

public interface UrlLauncher {

    void startUrl(Activity activity, String url);

    void startUrl(Fragment fragment, String url);
}
