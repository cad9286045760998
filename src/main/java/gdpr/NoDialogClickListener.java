/*
 * Handles the buttons of the decline-confirmation dialog. Only the positive button acts: it queues
 * the country upload, starts a logout task, dismisses the helper's fragment and finishes the
 * activity. The negative button does nothing beyond the dialog's own dismissal.
 */
package gdpr;

import android.app.Activity;
import android.content.DialogInterface;

import app.util.LogoutTask;
import executor.AppExecutors;

class NoDialogClickListener implements DialogInterface.OnClickListener {
    final GdprConsentDialogHelper helper;
    final Activity activity;

    NoDialogClickListener(GdprConsentDialogHelper helper, Activity activity) {
        this.helper = helper;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                AppExecutors.get().networkIO().execute(new UploadCountryRunnable(this));

                new LogoutTask(activity).execute();
                if (helper.fragment != null && !helper.fragment.isDetached()) {
                    helper.fragment.dismissAllowingStateLoss();
                }
                activity.finish();
                break;
        }
    }
}
