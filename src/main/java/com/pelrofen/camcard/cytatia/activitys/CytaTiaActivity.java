/*
 * Hub screen offering four card-exchange entries: QR, nearby, and two NFC sends, one of them
 * flagged for network. Taps are gated by step: a logged-out user goes to login first, a user
 * without a default card goes to card creation, and only at STEP_OK does realOnClick open the
 * chosen screen. The tapped view id is kept in preClickId and passed along, so the choice can be
 * resumed after login or when this activity is started again with that extra. onActivityResult
 * handles the login result under request 0 and the image result under request 100.
 */
package com.pelrofen.camcard.cytatia.activitys;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.pelrofen.actionbar.ActionBarActivity;
import app.res.DialogHelper;
import com.pelrofen.camcard.CameraUtil;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cytatia.fragments.NearbyExchangeFragment;
import com.pelrofen.camcard.mycard.BindUtil;
import com.pelrofen.camcard.qrexchange.QRExchangeActivity;
import com.pelrofen.log.Logger;
import com.pelrofen.tsapp.LoginAccountActivity;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.GetCardImageUtil;

public class CytaTiaActivity extends ActionBarActivity implements View.OnClickListener
{
    /**
     * Read from the login result; true means the server already holds the user's card, so the
     * improve step is skipped.
     */
    public final static String EXTRA_ISHAVEMYCARDONSERVER = "extra_isHaveMyCardOnServer";

    /**
     * Gate values for step: login needed, card needed, or free to proceed.
     */
    protected final static int STEP_LOGIN = 0;
    protected final static int STEP_IMPROVEINFO = 1;
    protected final static int STEP_OK = 2;

    /**
     * Starts at STEP_OK; onCreate lowers it only on a fresh start.
     */
    protected int step = STEP_OK;
    /**
     * View id of the chosen entry, -1 when none; it is also restored from the launching intent.
     */
    public int preClickId = -1;

    /**
     * File the system camera writes to; onActivityResult falls back to it when the result carries
     * no data URI.
     */
    private String mCaptureFilePath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CardUtils.setOrientation(this);

        // On tablets the window is shown as a dialog.
        if (CardUtils.isTabletDevice(this)) {
            wrapDialog(getWindow());
        }
        setContentView(R.layout.activity_cytatia);

        Drawable actionBg = getResources().getDrawable(R.drawable.actionbar_background_company);
        getSupportActionBar().setBackgroundDrawable(actionBg);
        findViewById(R.id.activity_cytatia_myqrlayout).setOnClickListener(this);
        findViewById(R.id.activity_cytatia_presslayout).setOnClickListener(this);
        findViewById(R.id.activity_cytatia_nfcbt).setOnClickListener(this);
        findViewById(R.id.activity_cytatia_nfcnet).setOnClickListener(this);
        // A value other than -1 means the card-creation flow restarted this screen with the
        // original choice, so the login and card checks are skipped and the choice is acted on at
        // once.
        preClickId = getIntent().getIntExtra("add_my_card_exchange_preclickid", -1);
        if (preClickId == -1) {
            // Login is checked before the card; a default card id of 0 or less means no card
            // exists yet.
            if (CardUtils.isAccountLogOut(this)) {
                step = STEP_LOGIN;
            } else if (CardUtils.getDefaultMyCardId(this) <= 0) {
                step = STEP_IMPROVEINFO;
            }
        } else {
            step = STEP_OK;
            realOnClick();
        }
    }

    @Override
    public void onClick(View v)
    {
        // Stored before branching so that the login or card flows can resume this choice later.
        preClickId = v.getId();
        if (step == STEP_LOGIN) {
            if (preClickId == R.id.activity_cytatia_myqrlayout) {
                Logger.print(5145);
                GAUtil.trackEvent(CytaTiaActivity.this, "CytaTiaActivitys", "click_on_qr_to_login", "",
                        0);
            } else if (preClickId == R.id.activity_cytatia_presslayout) {
                Logger.print(5146);
                GAUtil.trackEvent(CytaTiaActivity.this, "CytaTiaActivitys", "click_on_nearby_to_login", "",
                        0);
            }
            // step is not changed here; onActivityResult updates it when login returns.
            go2Login();
        } else if (step == STEP_IMPROVEINFO) {
            // Goes straight to card creation; the confirmation dialog is used only after a login
            // result.
            go2ImproveInfo_Two();
        } else {
            realOnClick();
        }
    }

    /**
     * Opens the screen for preClickId; an id matching none of the four entries does nothing.
     */
    public void realOnClick()
    {
        if (preClickId == R.id.activity_cytatia_myqrlayout) {
            Logger.print(5139);
            GAUtil.trackEvent(CytaTiaActivity.this, "CytaTiaActivitys", "click_to_qr", "", 0);
            go2QRExchange();
        } else if (preClickId == R.id.activity_cytatia_presslayout) {
            Logger.print(5140);
            GAUtil.trackEvent(CytaTiaActivity.this, "CytaTiaActivitys", "click_to_nearby", "", 0);
            go2NearbyExchange();
        } else if (preClickId == R.id.activity_cytatia_nfcbt) {
            Intent intent = new Intent(this, SendTagActivity.class);
            startActivity(intent);
        } else if (preClickId == R.id.activity_cytatia_nfcnet) {
            Intent intent = new Intent(this, SendTagActivity.class);
            intent.putExtra("EXTRA_NET", true);
            startActivity(intent);
        }
    }

    private void go2NearbyExchange()
    {
        Intent intent = new Intent(this, NearbyExchangeFragment.Activity.class);
        startActivity(intent);
    }

    private void go2QRExchange()
    {
        Intent intent = new Intent(this, QRExchangeActivity.class);
        startActivity(intent);
    }

    /**
     * Asks for confirmation before card creation; cancelling only logs, leaving step at
     * STEP_IMPROVEINFO so the next tap goes to card creation directly.
     */
    private void go2ImproveInfo_One()
    {
        new DialogHelper.Builder(this).setTitle(R.string.c_text_tips)
                .setMessage(R.string.c_dialog_message_improve)
                .setPositiveButton(R.string.c_btn_card_exchange_improve_personalinfo,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Logger.print(5141);
                                GAUtil.trackEvent(CytaTiaActivity.this, "CytaTiaActivitys",
                                        "click_on_improve_ok", "", 0);
                                go2ImproveInfo_Two();
                            }

                        })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Logger.print(5142);
                        GAUtil.trackEvent(CytaTiaActivity.this, "CytaTiaActivitys",
                                "click_on_improve_cancel", "", 0);
                    }
                }).create().show();
    }

    /**
     * Carries preClickId under the same extra key that onCreate reads back.
     */
    private void go2ImproveInfo_Two()
    {
        Intent intent = new Intent(this, FastCreateMyCardActivity.class);
        intent.putExtra("add_my_card_exchange_preclickid", preClickId);
        startActivity(intent);
    }

    /**
     * Uses the system camera when that preference is on, otherwise the in-app recognizer with
     * flags marking an add-my-card exchange and the current choice.
     */
    @SuppressWarnings("unused")
    private void go2PickMycard(Activity activity, boolean finish, int resultCode)
    {
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(
                "setting_use_system_camera", false)) {
            // Path is the storage directory plus "/" plus a date-based name plus ".jpg"; it is
            // kept so request 100 can find the photo.
            mCaptureFilePath = Const.BCR_IMG_STORAGE_DIR + "/" + CardUtils.getDateAsName() + ".jpg";
            BindUtil.go2SystemCameraApp(activity, mCaptureFilePath, finish, resultCode);
        } else {
            Intent data = new Intent();
            data.putExtra("add_my_card", true);
            data.putExtra("add_my_card_exchange", true);
            data.putExtra("add_my_card_exchange_preclickid", preClickId);
            CameraUtil.recognizeImage(activity, -1, data, finish);
        }
    }

    private void go2Login()
    {
        Intent intent = new Intent(this, LoginAccountActivity.class);
        // Request code 0 routes the result to the login branch of onActivityResult.
        intent.putExtra("LoginAccountFragment.Login_from", 0);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled or failed results are ignored and step stays as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                boolean isHaveMyCardOnServer = intent.getBooleanExtra(EXTRA_ISHAVEMYCARDONSERVER, false);
                // If neither the server nor the device has a card, the user is asked to improve
                // info; if either has one, step becomes OK and only the QR or nearby choice is
                // resumed, while NFC choices are not reopened here.
                if (!isHaveMyCardOnServer && (CardUtils.getDefaultMyCardId(this) <= 0)) {
                    step = STEP_IMPROVEINFO;
                    go2ImproveInfo_One();
                } else {
                    step = STEP_OK;
                    if (preClickId == R.id.activity_cytatia_myqrlayout) {
                        go2QRExchange();
                    } else if (preClickId == R.id.activity_cytatia_presslayout) {
                        go2NearbyExchange();
                    }
                }
            } else if (requestCode == 100) {
                // A data URI from the image result wins; without one the stored capture path is
                // used.
                Uri u = null;
                if (intent != null)
                    u = intent.getData();
                if (u != null) {
                    GetCardImageUtil.go2ViewImageExchange(this, u, true, true, preClickId);
                } else {
                    GetCardImageUtil.go2ViewImageExchange(this, mCaptureFilePath, true, true, preClickId);
                }
            }
        }
    }
}
