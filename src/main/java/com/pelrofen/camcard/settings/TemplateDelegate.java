/*
 * Wraps an Activity, optionally with a platform or support-library fragment hosted in it, and
 * sends context, resource, preference, dialog and navigation calls to whichever object can serve
 * them. The constructor sorts the fragment argument into a single mType code, and every helper
 * switches on that code. Combinations a helper does not handle throw
 * UnsupportedOperationException, and so does any fragment object of an unrecognised class. The
 * lifecycle and menu methods are empty defaults for subclasses to override. Most application-wide
 * calls, such as services, content resolver and package name, go through mActivity in every known
 * mode, so mActivity must be non-null for them.
 */
package com.pelrofen.camcard.settings;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelrofen.camcard.CardUtils;

import app.compat.CompatDelegate;

/**
 * Class to hidden the different implement of Activity and Fragment
 *
 */
public abstract class TemplateDelegate extends CompatDelegate {
	/**
	 * Mode codes assigned once in the constructor; TYPE_ACTIVITY means no fragment was passed.
	 */
	private static final int TYPE_ACTIVITY = 3;

	private static final int TYPE_APP_FRAGMENT = 1;

	private static final int TYPE_SUPPORT_FRAGMENT = 2;

	private static final int TYPE_UNKNOWN = -1;

	private static final String MSG_UNSUPPORTED_OPERATION =
			"This operation is unsupported.";

	/**
	 * Host activity; kept in every mode and used directly by the helpers that need only an
	 * application-level context.
	 */
	Activity mActivity;

	/**
	 * Held as Object because it may be either the support Fragment or android.app.Fragment;
	 * helpers cast it according to mType.
	 */
	Object mFragment;

	/**
	 * Decides the branch taken by every switch below; TYPE_UNKNOWN makes those helpers throw.
	 */
	int mType = TYPE_UNKNOWN;

	/**
	 * @param fragment Must be extends Fragment or Fragment, else can't going
	 * 				   work.
	 */
	public TemplateDelegate(Activity activty, Object fragment) {
		// The checks run in this order: null selects activity mode, then the support Fragment,
		// then the platform fragment. Anything else becomes TYPE_UNKNOWN. For example, passing a
		// String yields TYPE_UNKNOWN, and later calls such as getView then throw.
		super(activty, fragment);
		mActivity = activty;
		mFragment = fragment;

		if (fragment == null) {
			mType = TYPE_ACTIVITY;
		} else if (fragment instanceof Fragment) {
			mType = TYPE_SUPPORT_FRAGMENT;
		} else if (fragment instanceof android.app.Fragment) {
			mType = TYPE_APP_FRAGMENT;
		}else{
			mType = TYPE_UNKNOWN;
		}
	}

	/**
	 * Empty lifecycle hook; subclasses override only the callbacks they need.
	 */
	public void onCreate(Bundle savedInstanceState) {
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Default supplies no view; fragment-mode subclasses that need a layout override this.
		return null;
	};

	public void onPause() {
	}

	public void onResume() {
	}

	public void onStop() {
	}

	public void onStart() {
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Defaults report the menu event as handled without doing anything.
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	public Dialog onCreateDialog(int id) {
		// Default creates no dialog. In fragment modes showDialog calls show() on this result
		// directly, so a subclass must return a dialog for every id it shows there.
		return null;
	}

	public boolean hasOptionsMenu() {
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	protected Application getApplication() {
		// All three known modes use the host activity's Application; only TYPE_UNKNOWN throws.
		switch(mType){
		case TYPE_ACTIVITY:
		case TYPE_APP_FRAGMENT:
		case TYPE_SUPPORT_FRAGMENT:
			return mActivity.getApplication();
		default:
			throw new UnsupportedOperationException(
					MSG_UNSUPPORTED_OPERATION);
		}
		
	}

	protected Activity getActivity() {
		return mActivity;
	}

	protected Object getFragment() {
		CardUtils.info("Tempdafsdf", "mFragment= "+mFragment);
		// Returns the stored object only when it is one of the two fragment classes, so an
		// unrecognised object yields null instead of an exception. Each call also logs the current
		// value.
		if(mFragment != null && (mFragment instanceof Fragment || 
				mFragment instanceof android.app.Fragment)) {
			return mFragment;
		} else {
			return null;
		}
	}

	/**
	 * Fragment modes only; activity mode throws. The result is null until the fragment has created
	 * its view.
	 */
	protected View getView() {
		View v = null;
		switch (mType) {
		case TYPE_APP_FRAGMENT:
			v = ((android.app.Fragment) mFragment).getView();
			break;
		case TYPE_SUPPORT_FRAGMENT:
			v = ((Fragment) mFragment).getView();
			break;
		default:
			throw new UnsupportedOperationException(
					MSG_UNSUPPORTED_OPERATION);
		}
		return v;
	}

	/**
	 * Returned as Object because the platform and support managers share no type; callers cast
	 * according to the fragment kind.
	 */
	protected Object getFragmentManager() {
		Object fm = null;
		switch (mType) {
		case TYPE_APP_FRAGMENT:
			fm = ((android.app.Fragment) mFragment).getFragmentManager();
			break;
		case TYPE_SUPPORT_FRAGMENT:
			fm = ((Fragment) mFragment).getFragmentManager();
			break;
		default:
			throw new UnsupportedOperationException(
					MSG_UNSUPPORTED_OPERATION);
		}
		return fm;
	}

	protected void setTitle(String string) {
		// Only activity mode changes a title; both fragment modes ignore the call.
		switch (mType) {
		case TYPE_ACTIVITY:
			mActivity.setTitle(string);
			break;
		case TYPE_APP_FRAGMENT:
		case TYPE_SUPPORT_FRAGMENT:
			break;
		default:
			throw new UnsupportedOperationException(
					MSG_UNSUPPORTED_OPERATION);
		}
	}

	protected void addPreferencesFromResource(int resourceId) {
		// Loads the XML only when the host is a PreferenceActivity or PreferenceFragment; other
		// hosts of those modes do nothing, and support fragments throw.
		switch (mType) {
		case TYPE_ACTIVITY:
			if (mActivity instanceof PreferenceActivity) {
				((PreferenceActivity) mActivity)
						.addPreferencesFromResource(resourceId);
			}
			break;
		case TYPE_APP_FRAGMENT:
			if(mFragment instanceof PreferenceFragment){
				((PreferenceFragment) mFragment)
						.addPreferencesFromResource(resourceId);
			}
			break;
		default:
			throw new UnsupportedOperationException(
					MSG_UNSUPPORTED_OPERATION);
		}
	}

	protected Preference findPreference(String key) {
		Preference pref = null;
		// Returns null when the host is not a preference activity or fragment; support fragments
		// throw.
		switch (mType) {
		case TYPE_ACTIVITY:
			if (mActivity instanceof PreferenceActivity) {
				pref = ((PreferenceActivity) mActivity).findPreference(key);
			}
			break;
		case TYPE_APP_FRAGMENT:
			if (mFragment instanceof PreferenceFragment) {
				pref = ((PreferenceFragment) mFragment).findPreference(key);
			}
			break;
		default:
			throw new UnsupportedOperationException(
					MSG_UNSUPPORTED_OPERATION);
		}
		return pref;
	}

	protected Context getActivityContext() {
		Context context = null;
		// In fragment modes this is the fragment's own getActivity(), which is null while the
		// fragment is detached.
		switch (mType) {
		case TYPE_ACTIVITY:
			context = mActivity;
			break;
		case TYPE_APP_FRAGMENT:
			context = ((android.app.Fragment) mFragment).getActivity();
			break;
		case TYPE_SUPPORT_FRAGMENT:
			context = ((Fragment) mFragment).getActivity();
			break;
		default:
			throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
		}
		return context;
	}

	protected Context getBaseContext() {
		Context context = null;
		// Activity mode only; every fragment mode throws.
		switch (mType) {
		case TYPE_ACTIVITY:	context = mActivity.getBaseContext(); break;
		default:throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
		}
		return context;
	}
	
	public Context getApplicationContext() {
		// Public, unlike most helpers here; it resolves through mActivity in all known modes.
		switch (mType) {
		case TYPE_ACTIVITY:
		case TYPE_APP_FRAGMENT:
		case TYPE_SUPPORT_FRAGMENT:
			return mActivity.getApplicationContext();
		default:throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
	}
	}

	protected void showDialog(int id) {
		// Activity mode uses the activity's managed dialogs, which call the activity's own
		// onCreateDialog rather than this delegate's. Fragment modes build the dialog through this
		// delegate's onCreateDialog and show it unmanaged.
		switch (mType) {
		case TYPE_ACTIVITY:
			mActivity.showDialog(id);
			break;
		case TYPE_APP_FRAGMENT:
		case TYPE_SUPPORT_FRAGMENT:
			Dialog dlg = onCreateDialog(id);
			dlg.show();
			break;
		default:
			throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
		}
	}

	protected void runOnUiThread(Runnable runnable) {
		switch (mType) {
		case TYPE_ACTIVITY:
		case TYPE_APP_FRAGMENT:
		case TYPE_SUPPORT_FRAGMENT:
			mActivity.runOnUiThread(runnable);
			break;
		default:
			throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
		}
	}

	protected void startActivity(Intent intent) {
		// A negative request code starts the activity without expecting a result back.
		this.startActivityForResult(intent, -1);
	}

	protected void startActivityForResult(Intent intent, int requestCode) {
		// In fragment modes the request goes through the fragment, so the result is delivered to
		// that fragment rather than only to the activity.
		switch (mType) {
		case TYPE_ACTIVITY:
			mActivity.startActivityForResult(intent, requestCode);
			break;
		case TYPE_APP_FRAGMENT:
			((android.app.Fragment) mFragment).startActivityForResult(intent,
					requestCode);
			break;
		case TYPE_SUPPORT_FRAGMENT:
			((Fragment) mFragment).startActivityForResult(intent, requestCode);
			break;
		default:
			throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
		}
	}

	public String getString(int resId, Object... format) {
		String ret = null;
		// The resource string is formatted with the given arguments through whichever host matches
		// the mode.
		switch (mType) {
		case TYPE_ACTIVITY:
			ret = mActivity.getString(resId, format);
			break;
		case TYPE_APP_FRAGMENT:
			ret = ((android.app.Fragment) mFragment).getString(resId, format);
			break;
		case TYPE_SUPPORT_FRAGMENT:
			ret = ((Fragment) mFragment).getString(resId, format);
			break;
		default:
			throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
		}
		return ret;
	}

	protected void startService(Intent intent) {
		switch (mType) {
		case TYPE_ACTIVITY:
		case TYPE_APP_FRAGMENT:
		case TYPE_SUPPORT_FRAGMENT:
			mActivity.startService(intent);
			break;
		default:
			throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
		}
	}

	protected void stopService(Intent intent) {
		switch (mType) {
		case TYPE_ACTIVITY:
		case TYPE_APP_FRAGMENT:
		case TYPE_SUPPORT_FRAGMENT:
			mActivity.stopService(intent);
			break;
		default:
			throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
		}
	}

	protected PreferenceManager getPreferenceManager() {
		PreferenceManager pm = null;
		switch (mType) {
		case TYPE_ACTIVITY:
			if (mActivity instanceof PreferenceActivity) {
				pm = ((PreferenceActivity) mActivity).getPreferenceManager();
			}
			break;
		case TYPE_APP_FRAGMENT:
			if (mFragment instanceof PreferenceFragment) {
				pm = ((PreferenceFragment) mFragment).getPreferenceManager();
			}
			break;
		default:
			throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
		}
		return pm;
	}

	protected ContentResolver getContentResolver() {
		ContentResolver cr = null;
		switch (mType) {
		case TYPE_ACTIVITY:
		case TYPE_APP_FRAGMENT:
		case TYPE_SUPPORT_FRAGMENT:
			cr = mActivity.getContentResolver();
			break;
		default:
			throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
		}
		return cr;
	}

	/**
	 * In fragment modes this finishes the whole host activity, not just the fragment.
	 */
	protected void finish() {
		switch (mType) {
		case TYPE_ACTIVITY:
		case TYPE_APP_FRAGMENT:
		case TYPE_SUPPORT_FRAGMENT:
			mActivity.finish();
			break;
		default:
			throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
		}
	}

	protected String getPackageName() {
		switch (mType) {
		case TYPE_ACTIVITY:
		case TYPE_APP_FRAGMENT:
		case TYPE_SUPPORT_FRAGMENT:
			return mActivity.getPackageName();
		default:
			throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
		}
	}

	protected void dismissDialog(int cacheDialog) {
		// Activity and platform-fragment modes both dismiss through the activity's managed
		// dialogs; support fragments throw.
		switch (mType) {
		case TYPE_ACTIVITY:
		case TYPE_APP_FRAGMENT:
			mActivity.dismissDialog(cacheDialog);
			break;
		default:
			throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
		}
	}

	protected Object getSystemService(String name) {
		Object object = null;
		switch (mType) {
		case TYPE_ACTIVITY:
			object = mActivity.getSystemService(name);
			break;
		case TYPE_APP_FRAGMENT:
			// Dereferences the fragment's activity, so this fails while the fragment is detached.
			object = ((android.app.Fragment) mFragment).getActivity()
					.getSystemService(name);
			break;
		case TYPE_SUPPORT_FRAGMENT:
			object = ((Fragment) mFragment).getActivity().getSystemService(name);
			break;
		default:
			throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
		}
		return object;
	}

	protected LayoutInflater getLayoutInflater() {
		// Only activity mode returns an inflater; the fragment cases fall through to the
		// exception.
		switch (mType) {
		case TYPE_ACTIVITY:
			return mActivity.getLayoutInflater();
		case TYPE_APP_FRAGMENT:
		case TYPE_SUPPORT_FRAGMENT:
		default:
			throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
		}
	}

	protected View findViewById(int i) {
		View res;
		switch (mType) {
		case TYPE_ACTIVITY:
			res = mActivity.findViewById(i);
			break;
		case TYPE_APP_FRAGMENT:
			// For platform fragments any exception, such as a view not yet created, is printed and
			// turns into a null result; support fragments throw.
			try {
				res= ((android.app.Fragment)mFragment).getView().findViewById(i);
			} catch (Exception e) {
				e.printStackTrace();
				res = null;
			}
			break;
		case TYPE_SUPPORT_FRAGMENT:
		default:
			throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
		}
		return res;
	}

	protected Resources getResources() {
		switch (mType) {
		case TYPE_ACTIVITY:
			return mActivity.getResources();
		case TYPE_APP_FRAGMENT:
			return ((android.app.Fragment)mFragment).getResources();
		default:
			throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
		}
	}

	protected PackageManager getPackageManager() {
		switch (mType) {
		case TYPE_ACTIVITY:
			return mActivity.getPackageManager();
		case TYPE_APP_FRAGMENT:
			// Both supported modes read the package manager from the host activity.
			return mActivity.getPackageManager();
		default:
			throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
		}
	}

	protected void setContentView(int i) {
		// Only an activity takes a layout here; platform fragments ignore the call because their
		// view comes from onCreateView, and support fragments throw.
		switch (mType) {
		case TYPE_ACTIVITY:
			mActivity.setContentView(i);
			break;
		case TYPE_APP_FRAGMENT:
			break;
		case TYPE_SUPPORT_FRAGMENT:
		default:
			throw new UnsupportedOperationException(MSG_UNSUPPORTED_OPERATION);
		}
	}

}
