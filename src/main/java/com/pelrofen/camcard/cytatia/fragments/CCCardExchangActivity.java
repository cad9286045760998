/*
 * Shows the card-exchange screen and a panel that reports how complete the user's own card is.
 * onCreate hides that panel and starts MyCardLoadTask with this activity as its callback, and
 * onMyCardLoaded then counts which of five fields the card has, fills the progress bar and hint,
 * and attaches the click listeners. Tapping the panel opens a two-item dialog handled by
 * ImproveInfoListener. When the system camera is used, the photo path lives in cameraImagePath,
 * which is kept across recreation through the saved-instance bundle so that onActivityResult can
 * still find it.
 */
package com.pelrofen.camcard.cytatia.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.CCEditContactActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import com.pelrofen.camcard.qrexchange.QRExchangeActivity;
import app.res.DialogHelper.AlertDialogBuilder;
import com.pelrofen.stat.util.StatUtil;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.vcard.VCardEntry.OrganizationData;
import com.pelrofen.vcard.VCardEntry.PhoneData;

import java.io.File;
import java.text.NumberFormat;

public class CCCardExchangActivity extends ActionBarActivity implements View.OnClickListener, VCardEntryCallback {
    private View completeView = null;
    /**
     * Target file of the system camera capture, read back in onActivityResult when the result has
     * no URI.
     */
    String cameraImagePath = null;

    /**
     * Captures the user's own card, with the system camera if that is chosen
     * in the settings.
     */
    void pickMyCard() {
        // The setting defaults to false, so the in-app flow in the else branch runs unless the
        // user has turned the system camera on.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting_use_system_camera", false)) {
            // The directory must exist before the camera app is asked to write the photo into it.
            FileUtil.ensureDirectory(new File(Const.PHOTO_DIR));
            cameraImagePath = Const.PHOTO_DIR + "/" + CardUtils.createFileName() + ".jpg";
            String path = cameraImagePath;
            try {
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                // "output" is the capture intent's output extra, so the camera writes the photo to
                // this file instead of only returning a thumbnail.
                intent.putExtra("output", app.files.FileUriHelper.getSafeUri(this, new File(path)));
                // Request code 3024 is the one onActivityResult matches to handle the photo.
                startActivityForResult(intent, 3024);
            } catch (ActivityNotFoundException e) {
                // With no camera app installed the tap does nothing beyond logging the stack
                // trace.
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra("add_my_card", true);
            intent.putExtra("EXTRA_MY_CARD_IS_CROP", true);
            com.baidu.location.c.a(this, -1, intent, false);
        }
    }

    void completeMyCardByHand() {
        Intent intent = new Intent(this, CCEditContactActivity.class);
        intent.putExtra("edit_contact_from", 6);
        intent.putExtra("add_my_card", true);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the pending photo path if the activity was recreated while the camera app
            // was in front.
            cameraImagePath = savedInstanceState.getString("cameraImagePath");
        }

        CardUtils.initActivity(this);
        CardUtils.initEnvironment();

        setContentView(R.layout.activity_cytatia);

        completeView = findViewById(R.id.container_complete);
        // Hidden until the card has loaded; onMyCardLoaded keeps it hidden when all five fields
        // are present.
        completeView.setVisibility(View.GONE);

        new MyCardLoadTask(this, this).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the path so the photo can still be located after the activity is recreated.
        outState.putString("cameraImagePath", cameraImagePath);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.activity_cytatia_myqrlayout) {
            StatUtil.onEvent(5139);
            Intent intent = new Intent(this, QRExchangeActivity.class);
            startActivity(intent);
        } else if (id == R.id.activity_cytatia_presslayout) {
                StatUtil.onEvent(5140);
            Intent intent = new Intent(this, NearbyExchangeFragment.Activity.class);
            startActivity(intent);
        } else if (id == R.id.container_complete) {
            String[] items = { getString(R.string.c_pick_mycard),
                    getString(R.string.s_complete_mycard_by_hand) };
            new AlertDialogBuilder(this).setTitle(R.string.c_title_improveinfo)
                    .setItems(items, new ImproveInfoListener(this)).create().show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped before any request code is checked.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case 3024:
            Uri photoPath = null;
            if (data != null) {
                photoPath = data.getData();
            }
            // Uses the URI the camera returned if it gave one, and otherwise falls back to the
            // file path passed as the output extra.
            if (photoPath != null) {
                com.baidu.location.c.a(this, photoPath, true);
            } else {
                com.baidu.location.c.a(this, cameraImagePath, true);
            }
            break;

        default:
            break;
        }
    }

    @Override
    public final void onMyCardLoaded(VCardEntry vCardEntry) {
        if (vCardEntry == null) { return; }
        // Each flag turns true when its field is present on the card, and count is the number of
        // true flags.
        boolean lackName = false;
        boolean lackPhone = false;
        boolean lackEmail = false;
        boolean lackOrg = false;
        boolean lackTitle = false;

        if (!TextUtils.isEmpty(vCardEntry.getDisplayName())) {
            lackName = true;
        }

        if (vCardEntry.getPhoneList() != null) {
            for (PhoneData phoneData : vCardEntry.getPhoneList()) {
                // Only phone entries whose type is 2 or 17 count; any other phone type leaves the
                // flag false.
                if (phoneData.type == 2 || phoneData.type == 17) {
                    lackPhone = true;
                    break;
                }
            }
        }
        if (vCardEntry.getEmailList() != null && vCardEntry.getEmailList().size() > 0) {
            lackEmail = true;
        };
        if (vCardEntry.getOrganizationList() != null) {
            // A company name and a job title may come from different organization entries, and the
            // loop stops as soon as both have been found.
            for (OrganizationData organizationData : vCardEntry.getOrganizationList()) {
                if (!lackOrg) {
                    if (!TextUtils.isEmpty(organizationData.companyName)) {
                        lackOrg = true;
                    }
                }
                if (!lackTitle) {
                    if (!TextUtils.isEmpty(organizationData.titleName)) {
                        lackTitle = true;
                    }
                }
                if (lackOrg && lackTitle) {
                    break;
                }
            }
        }
        // sb collects the names of the absent fields, comma-separated, in the order name, mobile,
        // email, job title, company.
        StringBuilder sb = new StringBuilder();
        int count = 0;
        if (lackName) {
            count++;
        } else {
            sb.append(this.getString(R.string.name));
        }
        if (lackPhone) {
            count++;
        } else {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(this.getString(R.string.mobile));
        }
        if (lackEmail) {
            count++;
        } else {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(this.getString(R.string.email));
        }
        if (lackTitle) {
            count++;
        } else {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(this.getString(R.string.jobtitle));
        }
        if (lackOrg) {
            count++;
        } else {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(this.getString(R.string.company));
        }
        final int countTotal = 5;
        // For example, if only name, email and company are present, count is 3, the progress is 3,
        // the percentage formats as 60%, and the hint lists mobile and job title.
        if (count == countTotal) {
            completeView.setVisibility(View.GONE);
        } else {
            completeView.setVisibility(View.VISIBLE);
            ProgressBar pgBar = (ProgressBar) findViewById(R.id.pg_mycard_complete);
            pgBar.setProgress(count);
            NumberFormat numberFormat = NumberFormat.getPercentInstance();
            numberFormat.setMaximumFractionDigits(3);
            // The later call wins, so the percentage shows at most two fraction digits.
            numberFormat.setMaximumFractionDigits(2);
            String tips = this.getString(R.string.s_mycard_complete, numberFormat.format( (float) count / countTotal))
                    + this.getString(R.string.s_mycard_lack, sb.toString());
            TextView tvTips = (TextView) findViewById(R.id.tv_lable_complete);
            tvTips.setText(tips);
        }
        // Listeners are attached only after the card has loaded, and this method returns early on
        // a null entry.
        findViewById(R.id.activity_cytatia_myqrlayout).setOnClickListener(this);
        findViewById(R.id.activity_cytatia_presslayout).setOnClickListener(this);
        completeView.setOnClickListener(this);
    }

}
