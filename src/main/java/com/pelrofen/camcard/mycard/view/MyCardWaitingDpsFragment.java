/*
 * Shows the state of the user's own card while its validation is pending or has failed: the card
 * image, then a waiting text or error tips with action buttons picked from network state and
 * stored preference values. getInstance packs the task token and card id into the arguments,
 * onCreate unpacks them, onCreateView binds the views and loads the image, and onResume reloads
 * the image and reruns updateUI. updateUI saves the bind error into mErrorCode, and reportError
 * reads it later when the support button is clicked, so the report matches the last shown state.
 * The nested Activity hosts the fragment and merges its launch intent extras into the fragment
 * arguments.
 */
package com.pelrofen.camcard.mycard.view;

import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CaptureTipsActivity;
import com.pelrofen.camcard.EditContactActivity2;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.ReportLogActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.mycard.BindUtil;
import com.pelrofen.camcard.mycard.GuideCreateMyCardActivity;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log.Logger;
import com.pelrofen.util.GAUtil;

import java.io.File;

public class MyCardWaitingDpsFragment extends Fragment implements View.OnClickListener {

    private static final String  TAG                 = "MyCardWaitingDpsFragment";

    /**
     * Compared with the stored bind error in updateUI and reportError; it selects the "not a card"
     * message c_msg_validation_error_256.
     */
    public static final int     TASK_NOT_CARD        = 256;
    public static final int     TASK_STATE_N11       = -11;

    LinearLayout                mErrorTipsLayout;
    TextView                    mWaitTipsTextView;
    TextView                    mErrorTipsTextView;
    TextView                    mReCaptureTipsTexView;
    TextView                    mKnackCaptureTextView;
    Button                      mReCreateBtn;
    Button                      mInputCardBtn;
    Button                      mSupportBtn;
    ImageView                   mImageView;

    /**
     * Both fields default to null and -1 when no arguments were set, and reportError sends them to
     * the support screen.
     */
    String                      mTaskToken           = null;
    long                        mMycardId            = -1;

    private static final String ARGS_TASK_TOKEN      = "ARGS_TASKTOKEN";
    private static final String ARGS_MYCARDID        = "ARGS_MYCARDID";
    
    /**
     * Last bind error read by updateUI; reportError uses it for step 0 to choose the error line of
     * the report, so its value is only as fresh as the last updateUI call.
     */
    int mErrorCode=0;

    /**
     * Stores the token and id as fragment arguments rather than fields, so they are still there
     * when the framework recreates the fragment and onCreate reads them back.
     */
    public static MyCardWaitingDpsFragment getInstance(String taskToken,
            long mycardId) {
        MyCardWaitingDpsFragment fragment = new MyCardWaitingDpsFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_TASK_TOKEN, taskToken);
        args.putLong(ARGS_MYCARDID, mycardId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments the fields keep their defaults, and a missing id key also yields -1
        // via the explicit default.
        if (args != null) {
            mTaskToken = args.getString(ARGS_TASK_TOKEN);
            mMycardId = args.getLong(ARGS_MYCARDID, -1L);
        } 
    }

    /**
     * Reruns only the status logic and leaves the displayed image as it is.
     */
    public void freshUI() {
        updateUI();
    }

    /**
     * Replaces the token and card id, then reloads the image before recomputing the status; the
     * views are only bound in onCreateView, so this must be called after that has run.
     */
    public void freshUI(String taskToken, long mycardId) {
        mTaskToken = taskToken;
        mMycardId = mycardId;
        initUI();
        updateUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.waiting_dps_layout, container,
                false);
        mErrorTipsLayout = (LinearLayout) rootView
                .findViewById(R.id.dps_error_tips_layout);
        mWaitTipsTextView = (TextView) rootView
                .findViewById(R.id.tips_waiting_textview);
        mErrorTipsTextView=(TextView) rootView
                .findViewById(R.id.tips_error_textview);
        mSupportBtn=(Button) rootView.findViewById(R.id.contact_support);
        mReCaptureTipsTexView = (TextView) rootView
                .findViewById(R.id.notice_recapture_textview);
        mReCreateBtn = (Button) rootView.findViewById(R.id.btn_recreate);
        mKnackCaptureTextView = (TextView) rootView.findViewById(R.id.capture_tips_textview);
        mInputCardBtn = (Button) rootView.findViewById(R.id.btn_input_mycard);
        // The fragment is the single click listener for these four views, and onClick tells them
        // apart by view id; the image view gets no listener.
        mSupportBtn.setOnClickListener(this);
        mReCreateBtn.setOnClickListener(this);
        mKnackCaptureTextView.setOnClickListener(this);
        mInputCardBtn.setOnClickListener(this);

        mImageView=(ImageView) rootView.findViewById(R.id.mycard_imageview);
        // Called last, once mImageView is bound, because loading the image writes into it.
        initUI();

        return rootView;
    }

    void initUI() {
        loadImage();
    }

    /**
     * Looks up the card by CardUtils.getDefaultMyCardId, not by mMycardId. A negative id means
     * there is no card yet, so it returns and leaves the image view as it was.
     */
    void loadImage() {
        final long infoId = CardUtils.getDefaultMyCardId(getActivity());
        if (infoId < 0)
            return;
        final Uri uri = ContentUris.withAppendedId(
                CardContacts.CardContent.CONTENT_URI_PERSON, infoId);
        // rows with mimetype 12 hold the card image paths
        Cursor c = getActivity().getContentResolver().query(uri,
                new String[] { "content_mimetype",
                        "data1", "data2",
                        "data4" },
                "content_mimetype=12", null, null);
        if (c != null) {
            // Each matching row sets the image in turn, so when several rows have loadable paths,
            // the last one is what stays on screen.
            while (c.moveToNext()) {
                // Column 1 is data1 and column 2 is data2 in the projection order. data1 is
                // preferred, and data2 is used when data1 is empty or names a file that does not
                // exist, for example data1 "/a.jpg" missing with data2 "/b.jpg" loads "/b.jpg".
                String imagePath = c.getString(1);
                final String imageTmpPath = c.getString(2);
                if (TextUtils.isEmpty(imagePath)
                        || !new File(imagePath).exists()) {
                    imagePath = imageTmpPath;
                }

                int or = 0;
                if (!TextUtils.isEmpty(imagePath)) {
                    try {
                        int[] wh = CardUtils.getImageBound(imagePath);
                        // A portrait bound is turned to landscape: 600x1000 gives 600<1000 and a
                        // 90 degree rotation, 1000x600 keeps 0, and null bounds also keep 0.
                        if (wh != null && wh[0] < wh[1]) {
                            or = 90;
                        }
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, halving the
                        // bitmap's memory, since the card preview needs no alpha.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        final Bitmap bitmap = CardUtils.loadBitmap(imagePath,
                                options, or);
                        mImageView.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CardUtils.debug(TAG, "load mycard image failed ! \n e="
                                + e.getMessage());
                    }
                    Log.d(TAG, "rotate: " + or + " path: " + imagePath);
                }
            }
            // Closed after the loop; a null cursor means nothing was loaded and there is nothing
            // to close.
            c.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both run on every resume, so returning from capture, editing or support screens shows
        // the current image and the current stored status.
        loadImage();
        updateUI();
    }

    /**
     * Reads the bind error and the validation result from default preferences on every call. Each
     * call first hides the three buttons and shows the error layout and both tip texts, so each
     * branch only turns on what it needs. Other views a branch sets to GONE are not turned visible
     * again here.
     */
    void updateUI() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int error = prefs.getInt("AR_Card_Bind_Image_Error", 0);
        boolean ddpsReturnFailed=prefs.getBoolean("KEY_SHOW_AR_VALIDATION_FAIL", false);
        int dpsReturnFailedCode=prefs.getInt("last_failed_code", 0);
        
        CardUtils.debug(TAG, "binded error="+error);

        mErrorCode=error;
        mSupportBtn.setVisibility(View.GONE);
        mReCreateBtn.setVisibility(View.GONE);
        mInputCardBtn.setVisibility(View.GONE);
        mErrorTipsLayout.setVisibility(View.VISIBLE);
        mWaitTipsTextView.setVisibility(View.VISIBLE);
        mErrorTipsTextView.setVisibility(View.VISIBLE);
        // A missing network takes precedence over any stored error: only the no-network text stays
        // visible and the error layout is hidden.
        if (!CardUtils.isConnectOk(getActivity())) {
            mWaitTipsTextView.setText(R.string.msg_no_network);
            mErrorTipsLayout.setVisibility(View.GONE);
            
        } else if (error != 0||ddpsReturnFailed) {
            CardUtils.debug(TAG, "ddpsReturnFailed=="+ddpsReturnFailed+"  dpsError="+dpsReturnFailedCode);
            // This test comes before the flag-only branch, so an error of 0 with the flag set and
            // code 222 also lands here. The re-create label set here is what onClick compares to
            // open the guide instead of capture.
            if(error==257||dpsReturnFailedCode==222){
                mWaitTipsTextView.setText(R.string.c_cards_created_by_others);
                mErrorTipsTextView.setText(R.string.c_msg_is_my_card);
                mKnackCaptureTextView.setVisibility(View.GONE);
                mReCaptureTipsTexView.setText(R.string.c_msg_not_my_card);
                mReCaptureTipsTexView.setVisibility(View.VISIBLE);
                mReCreateBtn.setText(R.string.c_tips_guide_re_create);
                mSupportBtn.setVisibility(View.VISIBLE);
                mReCreateBtn.setVisibility(View.VISIBLE);
            }else if(error==TASK_NOT_CARD||dpsReturnFailedCode==224){
                mWaitTipsTextView.setText(R.string.c_msg_validation_error_256);
                mErrorTipsTextView.setVisibility(View.GONE);
                mSupportBtn.setVisibility(View.GONE);
                mReCreateBtn.setVisibility(View.VISIBLE);
                mReCaptureTipsTexView.setVisibility(View.GONE);
                mKnackCaptureTextView.setVisibility(View.GONE);
                mInputCardBtn.setVisibility(View.VISIBLE);
            }else if(error==911){
               // do nothing
            }else if(error!=0){
                mWaitTipsTextView.setText(R.string.c_msg_validation_error_unkown);
                mErrorTipsTextView.setVisibility(View.GONE);
                mSupportBtn.setVisibility(View.VISIBLE);
                mReCaptureTipsTexView.setVisibility(View.GONE);
                mKnackCaptureTextView.setVisibility(View.GONE);
                mInputCardBtn.setVisibility(View.GONE);
                mReCreateBtn.setVisibility(View.VISIBLE);
            }else if(error==0&&ddpsReturnFailed){
                
                // These codes get the same layout as an unknown bind error, with a generic message
                // and both support and re-create buttons.
                if(dpsReturnFailedCode==203||dpsReturnFailedCode==222||dpsReturnFailedCode==224){
                    mWaitTipsTextView.setText(R.string.c_msg_validation_error_unkown);
                    mErrorTipsTextView.setVisibility(View.GONE);
                    mSupportBtn.setVisibility(View.VISIBLE);
                    mReCaptureTipsTexView.setVisibility(View.GONE);
                    mKnackCaptureTextView.setVisibility(View.GONE);
                    mInputCardBtn.setVisibility(View.GONE);
                    mReCreateBtn.setVisibility(View.VISIBLE);
                }else{
                    // Starts from the generic message, so a code outside the four known cases
                    // still gets readable text after the switch.
                    String errorMsg=getString(R.string.c_msg_validation_error_unkown);
                    mWaitTipsTextView.setVisibility(View.GONE);
                    mErrorTipsTextView.setVisibility(View.GONE);
                    mSupportBtn.setVisibility(View.GONE);
                    mReCreateBtn.setVisibility(View.VISIBLE);
                    // Each known code logs its number, sends a tracking event and swaps in its own
                    // message; only the default case shows the manual input button.
                    switch (dpsReturnFailedCode) {
                        case 201:
                            Logger.print(4460);
                            GAUtil.trackEvent(getActivity(), "MyCardValidationFailedDialogFragment", "dp_5d_auth_card_4_2_6d_tip", "", 0L);
                            errorMsg=getString(R.string.c_msg_validation_error_201);
                            break;
                        case 202:
                            Logger.print(4470);
                            GAUtil.trackEvent(getActivity(), "MyCardValidationFailedDialogFragment", "dp_5d_auth_card_4_2_6i_tip", "", 0L);
                            errorMsg = getString(R.string.c_msg_validation_error_202);
                            break;
                        case 220:
                            Logger.print(4480);
                            GAUtil.trackEvent(getActivity(), "MyCardValidationFailedDialogFragment", "dp_5d_auth_card_4_2_6f_tip", "", 0L);
                            errorMsg = getString(R.string.c_msg_validation_error_220);
                            break;
                        case 221:
                            Logger.print(4490);
                            GAUtil.trackEvent(getActivity(), "MyCardValidationFailedDialogFragment", "dp_5d_auth_card_4_2_6j_tip", "", 0L);
                            errorMsg = getString(R.string.c_msg_validation_error_221);
                            break;
                        default:
                            mWaitTipsTextView.setText(R.string.c_msg_validation_error_unkown);
                            mErrorTipsTextView.setVisibility(View.GONE);
                            mSupportBtn.setVisibility(View.GONE);
                            mKnackCaptureTextView.setVisibility(View.GONE);
                            mInputCardBtn.setVisibility(View.VISIBLE);
                            break;
                    }
                    // Set after the switch so every code, default included, shows its chosen
                    // message in the recapture tips view.
                    mReCaptureTipsTexView.setText(errorMsg);
                    mReCaptureTipsTexView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // No network problem and no stored error means validation is still running, so only
            // the waiting text is shown.
            mWaitTipsTextView.setText(R.string.c_msg_waiting_dps);
            mErrorTipsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.contact_support) {
            GAUtil.trackEvent(getActivity(),"MyCardWaitingDpsFragment","click_on_contact_support","",0L);
            Logger.print(5088);
            // Step 0 makes reportError build the "card used" report from mErrorCode and attach the
            // card image.
            reportError(0,null, null, mTaskToken, mMycardId);
        } else if (viewId == R.id.btn_recreate) {
            // The choice is made by the button's current label: only the c_tips_guide_re_create
            // label, set in updateUI's 257/222 branch, opens GuideCreateMyCardActivity, and any
            // other label starts a fresh capture.
            if(mReCreateBtn.getText().toString().equals(getResources().getString(R.string.c_tips_guide_re_create))){
               GAUtil.trackEvent(getActivity(), "MyCardWaitingDpsFragment", "click_on_recreate_mycard", "", 0L);
               Logger.print(5089);
               Intent intent = new Intent(getActivity(), GuideCreateMyCardActivity.class);
               startActivity(intent);
            }else{
                GAUtil.trackEvent(getActivity(), "MyCardWaitingDpsFragment", "click_on_recapture_mycard", "", 0L);
                Logger.print(5090);
                BindUtil.go2CaptureMycard(getActivity(), false);
            }
        } else if (viewId == R.id.capture_tips_textview) {
            GAUtil.trackEvent(getActivity(),"MyCardWaitingDpsFragment","click_on_capture_tips","",0L);
            Logger.print(5091);
            startActivity(new Intent(getActivity(), CaptureTipsActivity.class));
        } else if (viewId == R.id.btn_input_mycard) {
            GAUtil.trackEvent(getActivity(),"MyCardWaitingDpsFragment","click_on_input_mycard_manually","",0L);
            Logger.print(5092);
            
            Intent inputCardIntent = new Intent(getActivity(), EditContactActivity2.class);
            // Both flags are read by EditContactActivity2 to open it for entering the user's own
            // card by hand.
            inputCardIntent.putExtra("add_my_card", true);
            inputCardIntent.putExtra("add_my_card_input", true);
            startActivity(inputCardIntent);
        }
    }
    /**
     * Builds a ReportLogActivity intent whose texts depend on step: 2 or 3 for a login or register
     * error, 1 for an already bound account, 0 for a card problem. Any other step sends only
     * EXTRA_ASUPPORT. The hidden text is a newline-joined list of app id, version, step and the
     * other tags.
     */
    private void reportError(int step, String vfVauleCode,String vfCode,String token,long mycardId){
        Intent intent = new Intent(getActivity(), ReportLogActivity.class);
        intent.putExtra("EXTRA_ASUPPORT", true);
        BcrApplication.AccountState as = ((BcrApplication) getActivity().getApplication()).getCurrentAccount();
        // The account from getCurrentAccount supplies the user id for steps 1 to 3; step 0 does
        // not read it.
        if(step==2||step==3){
            intent.putExtra("extra_contact_support_show_string", getString(R.string.contact_support_error_login_resgister));
            intent.putExtra("extra_contact_support_hide_string", getString(R.string.key_app_id)+'\n'
                +getString(R.string.app_version)+'\n'
                +getString(R.string.contact_support_tag_boundstep,step)+'\n'
                + getString(R.string.contact_support_tag_email,vfCode)+'\n'
                + getString(R.string.contact_support_tag_userid,as.getUid())+'\n'
                + getString(R.string.contact_support_tag_token,mTaskToken)+'\n'
                + getString(R.string.contact_support_error_login_resgister));
        }else if(step==1){
            intent.putExtra("extra_contact_support_show_string", getString(R.string.contact_support_error_login_bounded));
            intent.putExtra("extra_contact_support_hide_string", getString(R.string.key_app_id)+'\n'
                    +getString(R.string.app_version)+'\n'
                    +getString(R.string.contact_support_tag_boundstep,step)+'\n'
                    + getString(R.string.contact_support_tag_email,vfCode)+'\n'
                    + getString(R.string.contact_support_tag_userid,as.getUid())+'\n'
                    + getString(R.string.contact_support_tag_token,mTaskToken)+'\n'
                    + getString(R.string.contact_support_error_login_bounded));
        }else if(step==0){
            intent.putExtra("extra_contact_support_show_string", getString(R.string.contact_support_error_card_used_title));
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.key_app_id)).append('\n');
            sb.append(getString(R.string.app_version)).append('\n');
            sb.append(getString(R.string.contact_support_tag_boundstep, step)).append('\n');
            // The default line shows the raw code, for example mErrorCode 911 gives
            // c_tips_error_code filled with "911". Codes 257 and 256 replace it with their own
            // texts.
            String errorString=getString(R.string.c_tips_error_code, String.valueOf(mErrorCode));
            if(mErrorCode==257){
                errorString=getString(R.string.contact_support_error_card_used);
            }else if(mErrorCode==TASK_NOT_CARD){
                errorString = getString(R.string.c_msg_validation_error_256);
            }
            sb.append(errorString);
            intent.putExtra("extra_contact_support_hide_string", sb.toString());
            // Uses the mycardId argument, which onClick passes as mMycardId, to find the card's
            // image rows.
            final Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, mycardId);
            String[] projection = new String[] { "data1", "content_mimetype" };
            Cursor cursor = getActivity().getContentResolver().query(uri, projection,
                    "content_mimetype=12", null, null);
            if (cursor != null) {
                // Only the first row with a non-empty data1 path is attached, and the break stops
                // the search. The file is not checked for existence here.
                while (cursor.moveToNext()) {
                    final String filePath = cursor.getString(0);
                    if (!TextUtils.isEmpty(filePath)) {
                        File file = new File(filePath);
                        Uri fileUri = Uri.fromFile(file);
                        intent.putExtra("EXTRA_ASUPPORT_FILE", fileUri);
                        break;
                    }
                }
                cursor.close();
            }
        }
        startActivity(intent);
    }
    /**
     * Hosts the fragment on its own screen, shown as a dialog-styled window on tablets.
     */
    public static class Activity extends ActionBarActivity {
        MyCardWaitingDpsFragment fragment = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            CardUtils.setOrientation(this);
            setContentView(R.layout.dps_layout);
            // On recreation the fragment manager restores the fragment it already added, so it is
            // only created and added on a first start, which avoids a duplicate.
            if (savedInstanceState == null) {
                // Tablets get pan resizing with a hidden keyboard and a dialog-styled window,
                // while phones only hide the keyboard.
                if (CardUtils.isTabletDevice(this)) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    wrapDialog(getWindow());
                } else
                    getWindow()
                            .setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                // The defaults come from CardUtils and take effect only when the intent extras
                // carry no token or id keys.
                fragment = getInstance(CardUtils.getTaskToken(this),
                        CardUtils.getDefaultMyCardId(this));
                Bundle args = fragment.getArguments();
                Bundle extras = getIntent().getExtras();
                // Intent extras are merged over the bundle that getInstance built, so
                // ARGS_TASKTOKEN and ARGS_MYCARDID from the intent win, and the token and card id
                // passed above are kept when the intent has none.
                if (extras != null) {
                    args.putAll(extras);
                }
                // Set again with the merged bundle before the transaction, so the fragment's
                // onCreate sees the merged values.
                fragment.setArguments(args);
                // The fragment goes into R.id.content from dps_layout; commit runs it
                // asynchronously, after this method returns.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.content, fragment).commit();
            }
        }
    }
}
