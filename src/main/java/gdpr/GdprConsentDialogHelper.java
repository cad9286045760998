/*
 * Handles the bottom button of a web view screen in a consent flow. When the stored flag is true,
 * it uploads the country with value 1 on the network executor. It then dismisses the held dialog
 * fragment and finishes the activity without waiting for the upload. Otherwise it shows a
 * confirmation dialog whose two buttons both go to NoDialogClickListener, which later reads this
 * helper's countryCode and fragment fields.
 */
package gdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.gdpr.GdprManager;
import com.pelrofen.webview.WebViewActivity;

import executor.AppExecutors;

public class GdprConsentDialogHelper implements WebViewActivity.BottomBtnClickListener {
    private boolean agreed;
    /**
     * Package-visible so NoDialogClickListener and UploadCountryRunnable can read it after the
     * click.
     */
    String countryCode;
    /**
     * May be null; it is dismissed on the agree path and on the confirmed-decline path.
     */
    DialogFragment fragment;


    public GdprConsentDialogHelper(boolean agreed, String countryCode, DialogFragment fragment) {
        this.agreed = agreed;
        this.countryCode = countryCode;
        this.fragment = fragment;
    }

    @Override
    public void onBottomBtnClick(Activity activity, View view) {
        if(agreed) {
            // Copied into a final local so the anonymous Runnable can capture it.
            final Activity finalActivity = activity;
            AppExecutors.get().networkIO().execute(new Runnable() {
                @Override
                public void run() {
                    GdprManager gdpr = GdprManager.get();
                    gdpr.uploadUserSelectedCountry(finalActivity, countryCode, 1);
                }
            });
            // A null or detached fragment is skipped; dismissAllowingStateLoss avoids an exception
            // when the activity state has already been saved.
            if(fragment != null && !fragment.isDetached()) {
                fragment.dismissAllowingStateLoss();
            }
            activity.finish();
        } else {
            NoDialogClickListener listener = new NoDialogClickListener(this, activity);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.cc_gdpr_no_title);
            // Joins three message strings with CRLF breaks into one dialog body.
            StringBuffer sb = new StringBuffer();
            sb.append(activity.getString(R.string.cc_gdpr_no_message_1))
                    .append("\r\n")
                    .append(activity.getString(R.string.cc_gdpr_no_message_2))
                    .append("\r\n")
                    .append(activity.getString(R.string.cc_gdpr_no_message_3));
            builder.setMessage(sb.toString());
            builder.setPositiveButton(R.string.cc_gdpr_no_okbtn, listener);
            builder.setNegativeButton(R.string.cc_gdpr_no_cancelbtn, listener);
            AlertDialog dialog = builder.create();
            // The dialog only closes through its buttons or the back key, not by tapping outside
            // it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The buttons exist only after show(), so their colors are set afterwards: the
            // positive button is greyed and the negative one is blue.
            TextView positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveBtn != null) {
                positiveBtn.setTextColor(activity.getResources().getColor(R.color.color_9E9E9E));
            }
            TextView negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negativeBtn != null) {
                negativeBtn.setTextColor(Color.BLUE);
            }
        }
    }
}
