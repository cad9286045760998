/*
 * Lets the user pick one email or phone number found on their own card and prove they own it, as
 * one step of the server task named by mTaskToken. onResume either takes the list from the
 * launching intent or loads it on a background task through BindUtil. initUI then sorts the list
 * with accountComparator and shows it through ChooseEmailOrMobileAdapter. mPosition, the index of
 * the selected row, is shared by the adapter, the click handlers and the tasks. Pressing verify
 * leads, by the row's state and the current account, to a fast bind, a verification mail, an SMS
 * code, or BoundEmailLoginDialog, whose login results come back through onActivityResult into
 * BindByBokenTask. The tasks make their TianShuAPI calls off the main thread, write progress to
 * the default SharedPreferences and mostly finish this screen after opening the next one.
 */
package com.pelrofen.camcard.mycard;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.pelrofen.actionbar.ActionBarActivity;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.ReportLogActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.ViewImageActivity;
import com.pelrofen.camcard.entity.CountryCode;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log.Logger;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tsapp.LoginAccountActivity;
import com.pelrofen.tsapp.RegisterAccountActivity;
import com.pelrofen.util.GAUtil;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity is the click listener for both the verify button and the "all wrong" text; onClick
 * tells them apart by view id.
 */
public class SelectVerifyEmailActivity extends ActionBarActivity implements View.OnClickListener{

    private static final String TAG = "SelectVerifyEmailActivity";

    /**
     * Id for the managed dialog built in onCreateDialog: a spinner progress dialog that can't be
     * cancelled and shows the bind-in-progress message.
     */
    private static final int BIND_PRG_DLG = 201;

    private ListView mListView;

    private Button mButtonVerify;

    private TextView mTextViewAllWrong;

    /**
     * Index into mResultList after sorting, so it matches adapter positions. initUI resets it to
     * 0, row clicks and the country-code button set it, and onClick, getView and
     * FastCheckEmailAndMobileTask read it.
     */
    public int mPosition;

    /**
     * Activity-level progress dialog driven only by mHandler messages; the tasks keep their own
     * dialog fields, which shadow this one inside them.
     */
    ProgressDialogCompat mProgressDlg;

    /**
     * Request codes for LoginAccountActivity, which BoundEmailLoginDialog starts through its host
     * activity, so the results arrive in this activity's onActivityResult.
     */
    private static final int REQUEST_LOGIN_WITH_EMAIL = 102;
    private static final int REQUEST_LOGIN_WITH_NO_EMAIL = 103;
    private static final int REQUEST_VERIFY_PHONE = 104;

    /**
     * Contact id of the card being verified. -1 means no id came in the intent and is replaced
     * with CardUtils.getDefaultMyCardId; if it is still -1 when initData runs, the screen closes.
     */
    private long cardId;

    /**
     * Server token for the bind task, taken from the "bind_card_tasktoken" extra or from
     * CardUtils.getTaskToken when that is empty. It is passed to every TianShuAPI call here and
     * forwarded to the next screens.
     */
    private String mTaskToken;

    /**
     * Extra key for a serialized List of SelectEmailOrMobileEntity; when the extra is present,
     * onResume shows that list without asking the server.
     */
    public static final String INTENT_SELECT_ENTITIES = "SelectVerifyEmailActivity.selected_entities";
    public static final String KEY_RECHOOSE_ACCOUNT = "SelectVerifyEmailActivity.rechoose_account";

    /**
     * null means the list is not loaded yet, which makes onResume start GetSelectAccountTask.
     * initData assigns it on worker threads, and the UI thread reads it afterwards in
     * onPostExecute and the click handlers.
     */
    private List<SelectEmailOrMobileEntity> mResultList = null;

    /**
     * Set true once the user picks a new country code for any phone row.
     */
    private boolean mIsEdited = false;

    /**
     * When true, onResume skips every reload. The "all wrong" click sets it while the
     * system-camera setting is on, so coming back from the capture screen does not rebuild the
     * list.
     */
    boolean mIsStartactvity = false;

    private static final int MSG_SHOW_DIALOG = 1;
    private static final int MSG_DISMISS_DIALOG = 2;

    /**
     * Stays null here and is read only by a debug log in the adapter's country-code click.
     */
    private String mMyCardImagePath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On tablets the window is wrapped as a dialog before the layout is set, so the screen
        // appears as a floating dialog.
        CardUtils.setOrientation(this);
        if (CardUtils.isTabletDevice(this)) {
            wrapDialog(getWindow());
        }
        setContentView(R.layout.mycard_select_email);
        Intent intent = getIntent();
        if (intent != null) {
            // The cast is unchecked; a missing extra leaves the list null, and onResume then
            // fetches it.
            mResultList = (List<SelectEmailOrMobileEntity>) intent.getSerializableExtra(INTENT_SELECT_ENTITIES);
            mTaskToken = intent.getStringExtra("bind_card_tasktoken");
            // -1 is the sentinel for "no contact_id extra", so a missing extra falls back to the
            // default card id.
            cardId = intent.getLongExtra("contact_id", -1);
            CardUtils.debug(TAG, "cardId=" + cardId);
            if (cardId == -1) {
                cardId = CardUtils.getDefaultMyCardId(this);
            }
        } else if (cardId == -1) {
            cardId = CardUtils.getDefaultMyCardId(this);
        }
        // Logger.print and the GAUtil.trackEvent calls throughout record fixed per-action event
        // ids and labels; they do not change the flow.
        Logger.print(4350);
        CardUtils.debug(TAG, "mResultList="+mResultList);
    }

    protected void onResume() {
        CardUtils.debug(TAG, "onResume");
        super.onResume();
        // Re-enables the verify button whenever the screen returns, even if a task left the guard
        // false before another screen opened.
        mCanVerifyClick = true;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Default 1 when the key is absent; only the value 4 finishes the screen. finish() does
        // not return, so the loading below still runs in that case.
        int auto_auth = sp.getInt("key_auto_authen", 1);
        CardUtils.debug(TAG,"mIsStartactvity="+mIsStartactvity +" auto_auth="+auto_auth);
        if(auto_auth == 4) {
            finish();
        }
        // After a system-camera recapture the current list and selection are kept as they are.
        if (!mIsStartactvity) {
            if (cardId == -1) {
                cardId = CardUtils.getDefaultMyCardId(this);
            }
            CardUtils.debug(TAG, "mIsStartactvity="+mIsStartactvity +" mResultList="+mResultList);
            // Three cases: null starts a background fetch, a non-empty list is shown at once, and
            // an empty list closes the screen. Each resume with a list calls initUI again, which
            // re-sorts, sets a new adapter and resets the selection to the first row.
            if (mResultList == null) {
                new GetSelectAccountTask().execute();
            } else if (mResultList != null && mResultList.size() != 0) {
                initUI();
            } else {
                CardUtils.debug(TAG, "selectVerifyEmail resultArray == null");
                finish();
            }
        }
    }

    /**
     * Fetches or refreshes the account list off the main thread behind a progress dialog. Its own
     * dialog field shadows the activity's mProgressDlg. doInBackground always returns null, and
     * onPostExecute builds the UI when initData produced a list.
     */
    private class GetSelectAccountTask extends AsyncTask<Void, Integer, Boolean> {

        ProgressDialogCompat mProgressDlg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each AsyncTask instance runs only once, so this always creates the dialog; it is
            // shown on the UI thread before doInBackground starts.
            if (mProgressDlg == null) {
                mProgressDlg = new ProgressDialogCompat(SelectVerifyEmailActivity.this);
            }
            mProgressDlg.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is closed before the list is built; the Boolean result is ignored and the
            // list itself decides.
            if (mProgressDlg.isShowing()) {
                mProgressDlg.dismiss();
            }
            if (mResultList != null) {
                initUI();
            }
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            initData();
            return null;
        }
    }
    
    /**
     * Runs on an AsyncTask worker thread, so it may reach the network through BindUtil. Without a
     * list, it fetches the card's email and phone states under the task token, taking one from
     * CardUtils.getTaskToken when none came in the intent. With a list, it refreshes the states of the
     * existing entries in place. A card id of -1 or an empty result closes the screen.
     */
    private void initData() {
        if (cardId == -1) {
            CardUtils.debug(TAG, "SelectVerifyEmailActivity onCreate cardid is null");
            finish();
        } else {
            if (mResultList == null) {
                CardUtils.debug(TAG, "mTaskToken="+mTaskToken);
                if(TextUtils.isEmpty(mTaskToken)) {
                    mTaskToken = CardUtils.getTaskToken(this);
                }
                CardUtils.debug(TAG, "mTaskToken="+mTaskToken);
                // BindUtil.getEmailState builds a new list of the card's emails and phones with
                // their states, queried under the task token.
                mResultList = BindUtil.getEmailState(cardId, this, mTaskToken);
            } else {
                if(TextUtils.isEmpty(mTaskToken)) {
                    mTaskToken = CardUtils.getTaskToken(this);
                }
                // UpdateStateTask reaches this branch after a country-code change, so the edited
                // entity gets its state queried again without the list being replaced.
                BindUtil.getBindState(mResultList);
            }
            // If this finishes the screen, the calling task's onPostExecute still runs; with an
            // empty but non-null list, GetSelectAccountTask still calls initUI.
            if (mResultList == null || mResultList.size() == 0) {
                CardUtils.debug(TAG, "selectVerifyEmail resultArray == null");
                finish();
            }
        }
    }

    private void initUI() {
        // Sorting must happen before the adapter is set so that list indexes match row positions.
        // Example: [phone state 0, email state 3, email state 1] becomes [email 1, email 3, phone
        // 0], and the first row starts out checked.
        Collections.sort(mResultList, accountComparator);
        mListView = (ListView) findViewById(R.id.listView_email);
        // A text-view resource id of 0 is passed because getView inflates its own row layout.
        // ArrayAdapter keeps a reference to the same list, so in-place changes to entities show up
        // on the next redraw.
        mListView.setAdapter(new ChooseEmailOrMobileAdapter(SelectVerifyEmailActivity.this, 0, mResultList));
        mPosition = 0;
        // Tapping a row only moves the selection; nothing is sent until the verify button is
        // pressed.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CardUtils.debug(TAG, "onItemClick position=" + position);
                mPosition = position;
                TextView nameTextView = (TextView) view.findViewById(R.id.item_content);
                // Every visible row goes through getView again, which checks the box only on the
                // row whose position equals mPosition, so exactly one box appears selected.
                mListView.invalidateViews();
            }

        });

        mButtonVerify = (Button) findViewById(R.id.button_verify);
        mButtonVerify.setOnClickListener(this);

        // The "all wrong" text acts as a button that sends the user to recapture the card.
        mTextViewAllWrong = (TextView) findViewById(R.id.textView_all_email_wrong);
        mTextViewAllWrong.setClickable(true);
        mTextViewAllWrong.setOnClickListener(this);
    }

    /**
     * Guard against double submits. It is cleared at the start of a verify attempt and set back
     * when the attempt ends: after a toast, once the login dialog is shown, in each task's
     * onPostExecute, and in onResume.
     */
    private boolean mCanVerifyClick = true;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_verify:
            if (mCanVerifyClick) {
                mCanVerifyClick = false;
                // mData holds either an email address or a phone number without its country code;
                // an "@" tells them apart.
                String email = mResultList.get(mPosition)
                        .mData;
                int state = mResultList.get(mPosition).mState;
                CardUtils.debug(TAG, "mPosition= " + mPosition +"  state="+state);
                BcrApplication.AccountState accountState = ((BcrApplication) getApplication())
                        .getCurrentAccount();
                
                // States other than 0 and 2, for an entry that is not the current account's email,
                // go to the login dialog instead of a mail or SMS. Example: state 1 with another
                // address shows the dialog, and state 0 goes on below. A null account email never
                // matches.
                if (state != 0 && state != 2 && !email.equals(accountState.getEmail())) {
                    String acc = null;
                    // For phone rows the country code goes to the dialog so it can show "+code"
                    // before the number; for emails acc stays null.
                    if (!email.contains("@")) {
                        acc = mResultList.get(mPosition).mCountryCode.getCode();
                    }
                    BoundEmailLoginDialog dialogFragment = BoundEmailLoginDialog.getInstance(state, acc, email, mTaskToken, cardId);
                    dialogFragment.show(getSupportFragmentManager(), "BOUNDEMAILLOGIN");
                    // The button is enabled again at once, because the dialog takes over and no
                    // task will re-enable it.
                    mCanVerifyClick = true;
                    return;
                } 

                // This is a case-sensitive match. FastCheckEmailAndMobileTask compares again
                // ignoring case and also requires account state 1 or 4; when that fails, it falls
                // back to the mail or SMS path.
                if (email.equals(accountState.getEmail())) {
                    new FastCheckEmailAndMobileTask(this).execute(mResultList.get(mPosition));
                } else {
                    if(email.contains("@")) {
                        Logger.print(4351);
                        GAUtil.trackEvent(this, "SelectVerifyEmailActivity", "cc_5d_auth_card_4_2_2_activate_email", "", 0);
                        // The mail is sent only for a well-formed address; otherwise a toast is
                        // shown and the button is enabled again.
                        if (CardUtils.isEmailFormated(email)) {
                            new SendMailTask().execute(email);
                        } else {
                            Toast.makeText(this, R.string.c_msg_input_right_email, Toast.LENGTH_LONG).show();
                            mCanVerifyClick = true;
                        }
                    } else {
                        Logger.print(4352);
                        GAUtil.trackEvent(this, "SelectVerifyEmailActivity", "cc_5d_auth_card_4_2_2_activate_phone", "", 0);
                        // The code and number come from the view tags that getView sets: the
                        // country code on item_content and the national number on
                        // item_change_countrycode. Example: mPosition 7 with the first visible row
                        // at 5 gives child 2. A row scrolled off screen yields null, and getView
                        // then builds a fresh row to recompute the tags.
                        int p = mPosition - mListView.getFirstVisiblePosition();
                        View row = mListView.getChildAt(p);
                        if (row == null) {
                            row = mListView.getAdapter().getView(mPosition, null, mListView);
                        }
                        TextView nameTextView = (TextView) row.findViewById(R.id.item_content);
                        TextView selectBtn = (TextView) row.findViewById(R.id.item_change_countrycode);
                        String tagCC = (String) nameTextView.getTag();
                        String tagPN= (String) selectBtn.getTag();
                        boolean isPhoneGood = false;
                        // Integer.valueOf throws on a null or non-numeric country-code tag; the
                        // catch leaves isPhoneGood false, which leads to the error toast below.
                        try {
                            isPhoneGood = CardUtils.isPhoneFormated(tagPN, Integer.valueOf(tagCC).intValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (isPhoneGood) {
                            // The arguments are read by position in doInBackground: country code,
                            // number, then the SMS reason.
                            new SendVCodeTask(this, true).execute(tagCC, tagPN, "bind_card_image");
                        } else {
                            Toast.makeText(this, R.string.c_msg_error_phone, Toast.LENGTH_LONG).show();
                            mCanVerifyClick = true;
                        }
                    }
                }
            }
            break;

        case R.id.textView_all_email_wrong:
            // setting_use_system_camera defaults to false; only when it is on does the return from
            // capture skip the reload in onResume.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
             if (sp.getBoolean("setting_use_system_camera", false)) {
             mIsStartactvity = true;
             }
             Logger.print(4353);
             GAUtil.trackEvent(this, "SelectVerifyEmailActivity", "cc_5d_auth_card_4_2_2_recapture", "", 0);
             // A capture returned to this activity is handled in onActivityResult under
             // BindUtil.REQ_ID_CAPTURE_IMAGE.
             BindUtil.go2CaptureMycard(this, true);
            break;

        default:
            break;
        }

    }

    /**
     * Created with the no-argument constructor during activity construction, so it handles
     * messages on the main thread. MSG_SHOW_DIALOG creates the activity's dialog on first use and
     * shows it; MSG_DISMISS_DIALOG hides it only if it is showing.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SHOW_DIALOG:
                if (mProgressDlg == null) {
                    mProgressDlg = new ProgressDialogCompat(SelectVerifyEmailActivity.this);
                }
                mProgressDlg.show();
                break;
            case MSG_DISMISS_DIALOG:
                if (null != mProgressDlg && mProgressDlg.isShowing()) {
                    mProgressDlg.dismiss();
                }
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        };
    };
    /**
     * Sends the verification mail for the chosen address under mTaskToken. On success the address
     * is saved as KEY_TASK_EMAIL before the mail notice (VerifyNoticeFagment) opens and this screen
     * closes. Any TianShuException yields RESULT_FAILED and a toast, and the screen stays open.
     */
    private class SendMailTask extends AsyncTask<String, Void, Integer> {

        /**
         * Only these two values come back: any TianShuException returns RESULT_FAILED, and
         * anything else returns RESULT_SUCCESS.
         */
        private static final int RESULT_SUCCESS = 1;
        private static final int RESULT_FAILED = -1;
        String email;

        @Override
        protected Integer doInBackground(String... arg0) {
            int result = RESULT_SUCCESS;
            // Kept in a field so onPostExecute can pass the same address to the notice screen.
            email = arg0[0];
            CardUtils.debug(TAG, "ddebug " + mTaskToken + " mCurSelectedsEmail " + email);
            try {
                String lang = CardUtils.getLang();
                TianShuAPI.verifyBindCardImage(mTaskToken, lang, email, null);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SelectVerifyEmailActivity.this);
                // The address is saved only after the send call returns without an exception.
                // commit() blocks until written, but it runs on the worker thread here.
                sp.edit().putString("KEY_TASK_EMAIL", email).commit();
            } catch (TianShuException e) {
                e.printStackTrace();
                return RESULT_FAILED;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The notice screen gets the card id, the address and the token so it can continue the
            // same server task; this screen then closes.
            if (result == RESULT_SUCCESS) {
                Intent intent = new Intent(SelectVerifyEmailActivity.this, VerifyNoticeFagment.Activity.class);
                intent.putExtra("contact_id", cardId);
                intent.putExtra("email", email);
                intent.putExtra("bind_card_tasktoken", mTaskToken);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(SelectVerifyEmailActivity.this, R.string.c_msg_verify_email_not_sent, Toast.LENGTH_LONG)
                        .show();
            }
            // Runs on failure as well, so the user can retry after the toast.
            mCanVerifyClick = true;
        }

    }

    /**
     * Puts emails before phone numbers; within the same kind, lower states come first.
     */
    Comparator<SelectEmailOrMobileEntity> accountComparator = new Comparator<SelectEmailOrMobileEntity>() {

        @Override
        public int compare(SelectEmailOrMobileEntity lhs,
                SelectEmailOrMobileEntity rhs) {
            // The -1 default covers the one case not set below: same kind with lhs.mState lower
            // than rhs.mState. Example: two emails with states 1 and 3 skip both state branches
            // and return -1.
            int result = -1;
            // email before phone number
            if (lhs.mData.contains("@") && !rhs.mData.contains("@")) {
                result = -1;
            } else if (!lhs.mData.contains("@") && rhs.mData.contains("@")) {
                result = 1;
            } else {
                if(lhs.mState > rhs.mState) {
                    result = 1;
                } else if(lhs.mState >= rhs.mState) {
                    result = 0;
                }

            }
            return result;
        }

    };

    /**
     * Each row shows the entry, a kind label, a checkbox for the selection and, for phones only, a
     * country button that edits the entity's country code.
     */
    @SuppressLint("InlinedApi")
    class ChooseEmailOrMobileAdapter extends ArrayAdapter<SelectEmailOrMobileEntity> {

        public ChooseEmailOrMobileAdapter(Context context, int textViewResourceId,
                List<SelectEmailOrMobileEntity> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so visibility and tags are reset on each call for both kinds,
            // letting a reused view drop the previous row's state.
            View view = convertView;
            if (view == null) {
                view = View.inflate(getContext(), R.layout.choose_email_list_item, null);
            }
            final SelectEmailOrMobileEntity sentity = getItem(position);
            final TextView selectBtn = (TextView) view.findViewById(R.id.item_change_countrycode);
            final TextView nameTextView = (TextView) view.findViewById(R.id.item_content);
            TextView typeTextView = (TextView) view.findViewById(R.id.item_type);
            final View lineView = view.findViewById(R.id.vertical_line);
            // The same "@" test as elsewhere decides the kind; a phone number never contains "@".
            final boolean isEmail = sentity.mData.contains("@");

            if (!isEmail) {
                try {
                    com.pelrofen.camcard.entity.SelectEmailOrMobileEntity entity = null;
                    // A phone entry without a country code gets one derived from its number by
                    // CardUtils.getMobileDetails. That derived entity only feeds this row's text and
                    // tags; sentity is not reassigned.
                    if (TextUtils.isEmpty(sentity.mCountryCode.getCode())) {
                        entity = CardUtils.getMobileDetails(getBaseContext(), sentity.mData);
                    } else {
                        entity = sentity;
                    }
                    String countryc = entity.mCountryCode.getCode();
                    // The tags are the contract with onClick and FastCheckEmailAndMobileTask:
                    // item_content carries the country-code digits, the country button carries the
                    // number without its code, and item_type carries the country name.
                    nameTextView.setTag(countryc);
                    typeTextView.setTag(entity.mCountryCode.getCountry());
                    String noCCPhoneNumber = entity.mData;
                    selectBtn.setTag(noCCPhoneNumber);

                    String country = entity.mCountryCode.getCountry();
                    if (TextUtils.isEmpty(country)) {
                        // With no known country name, the button shows the generic country label,
                        // inviting the user to pick one.
                        country = getString(R.string.country);
                    }
                    selectBtn.setText(country);
                    selectBtn.setVisibility(View.VISIBLE);
                    lineView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                selectBtn.setVisibility(View.GONE);
                selectBtn.setTag(sentity.mData);
                lineView.setVisibility(View.GONE);
            }

            // The listener is attached on every row, but on email rows the button is GONE and
            // can't be tapped.
            selectBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    CardUtils.debug(TAG, "getView item=" + sentity.mData);
                    // The tapped row becomes the selected one, so the picked code lands on this
                    // row's entity and a later verify uses it. The checkbox only moves when
                    // UpdateStateTask redraws the list.
                    mPosition = position;
                    final String tag = (String) nameTextView.getTag();
                    CardUtils.debug(TAG, "onClick path is " + mMyCardImagePath);

                    RegisterAccountActivity.ChoosePhoneCountryCodeDialogFragment cpFragment = new RegisterAccountActivity.ChoosePhoneCountryCodeDialogFragment();
                    cpFragment.setOnCountryCodeSelect(new RegisterAccountActivity.OnCountryCodeSelect() {

                        @Override
                        public void onItemSelected(CountryCode countryCode) {
                            String code = countryCode.getCode();
                            String country = countryCode.getCountry();
                            // These view changes last only until the redraw: UpdateStateTask ends
                            // in invalidateViews, and getView then rebuilds this row's text and
                            // tags from the entity's new country code.
                            selectBtn.setText(country);
                            selectBtn.setTag(code);
                            String s = "+" + countryCode.getCode() + mResultList.get(mPosition).mData;
                            // The entity in the shared list is changed in place. mXedit later
                            // reaches fastBindCardImage3 as its xedit argument, and
                            // UpdateStateTask queries the state again for the new code.
                            mResultList.get(mPosition).mCountryCode = countryCode;
                            mResultList.get(mPosition).mXedit = true;
                            mIsEdited = true;
                            new UpdateStateTask().execute();
                        }
                    });
                    cpFragment.show(getSupportFragmentManager(), "SelectVerifyEmailActivity_change");
                }

            });

            String account = sentity.mData;
            if (!isEmail) {
                // Phones are shown as "+code number" from the tags set above. Example: code "44"
                // and number "7700900123" display as "+44 7700900123"; emails show mData
                // unchanged.
                account = "+" + ((String) nameTextView.getTag()) + " " + ((String) selectBtn.getTag());
            }
            nameTextView.setText(account);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_checkbox);
            // The box is not clickable, so taps reach the list row, whose item click moves the
            // selection.
            checkBox.setClickable(false);
            if (mPosition == position) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            
            if (isEmail) {
                typeTextView.setText(getString(R.string.email));
            } else {
                typeTextView.setText(getString(R.string.mobile));
            }
            return view;
        }
    }

    /**
     * Refreshes the states of the existing entries through initData's second branch, then redraws
     * the rows. It shows no progress dialog, and an empty result closes the screen.
     */
    class UpdateStateTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... arg0) {
            initData();
            return true;
        }

        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // invalidateViews makes each visible row run getView again and pick up the changed
            // country codes and states.
            mListView.invalidateViews();
        }
    }

    /**
     * Sends an SMS code for a phone entry and then opens the mobile activation screen. Its result
     * is 0 on success or the TianShuException error code.
     */
    public class SendVCodeTask extends AsyncTask<String, Integer, Integer> {

        private String countryCode;

        private String phone;

        private Context mContext;
        private ProgressDialogCompat mProgressDlg;

        private boolean mShowDialog;

        public SendVCodeTask(Context context, boolean showdialog) {
            mContext = context;
            mShowDialog = showdialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mShowDialog) {
                if (mProgressDlg == null) {
                    mProgressDlg = new ProgressDialogCompat(mContext);
                }
                mProgressDlg.show();
            }

        }

        @Override
        protected Integer doInBackground(String... arg0) {
            // The parameters are read by position: country code, number, then the reason string
            // given to sendSmsVCode.
            countryCode = arg0[0];
            phone = arg0[1];
            String reason = arg0[2];
            int error = 0;

            try {
                TianShuAPI.sendSmsVCode(countryCode, phone, reason, CardUtils.getLang());
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SelectVerifyEmailActivity.this);
                // The same key as the mail path, holding "+" plus code plus number. Example: "44"
                // and "7700900123" are stored as "+447700900123".
                sp.edit()
                        .putString("KEY_TASK_EMAIL", "+" + countryCode + phone).commit();
            } catch (TianShuException e) {
                e.printStackTrace();
                error = e.getErrorCode();
            }
            return error;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (mProgressDlg != null && mProgressDlg.isShowing()) {
                mProgressDlg.dismiss();
            }
            // On success the activation screen gets the code, number, token and card id, with a
            // flag saying it came from this screen, and this screen closes.
            if (result == 0) {
                Intent intent = new Intent(SelectVerifyEmailActivity.this,
                        ActivationMobileFragment.Activity.class);
                intent.putExtra("ActivationMobile.countryCode", countryCode);
                intent.putExtra("ActivationMobile.phoneNumber", phone);
                intent.putExtra("ActivationMobile.taskToken", mTaskToken);
                intent.putExtra("ActivationMobile.isFromSelectAccount", true);
                intent.putExtra("contact_id", cardId);
                startActivity(intent);
                finish();
            }
            // Only error codes 211 and 102 show a toast, and 102 reuses the phone-format message.
            // Other non-zero codes just re-enable the button.
            if (result == 211) {
                Toast.makeText(mContext, R.string.c_msg_send_sms_error_211, Toast.LENGTH_LONG)
                        .show();
            } else if (result == 102) {
                Toast.makeText(mContext, R.string.c_msg_error_phone, Toast.LENGTH_LONG).show();
            }
            // Also runs after finish() on success, which is harmless because the activity is
            // already closing.
            mCanVerifyClick = true;
        }

    }

    /**
     * Used when the chosen entry is the logged-in account's own email. It tries a direct bind,
     * reads the task state back, and routes from it: finish, open the notice screen, or fall back
     * to mail or SMS.
     */
    class FastCheckEmailAndMobileTask extends AsyncTask<Object, Integer, Integer> {

        private SelectEmailOrMobileEntity mEntity;

        Context mContext;

        int on_5d;

        public FastCheckEmailAndMobileTask(Context context) {
            mContext = context;
        }

        @Override
        protected Integer doInBackground(Object... params) {
            // The default 1 routes to the mail or SMS fallback in onPostExecute whenever the
            // account check fails or the progress query throws.
            int result = 1;
            mEntity = (SelectEmailOrMobileEntity) params[0];
            BcrApplication.AccountState as = ((BcrApplication) getApplication())
                    .getCurrentAccount();

            // Account state must be 1 or 4, and the match ignores case, which is looser than the
            // exact match in onClick.
            if (as.getEmail() != null
                    && (as.getState() == 1 || as.getState() == 4)
                    && as.getEmail().equalsIgnoreCase(mEntity.mData)) {

                String email = mEntity.mData;
                boolean xedit = mEntity.mXedit;
                try {
                    if (email.contains("@")) {
                        // A failed bind is only logged; the progress query below still decides
                        // what happens next.
                        TianShuAPI.fastBindCardImage3(mTaskToken, xedit, email, null, null);
                    } else {
                        // For a phone entry the number goes in the fourth argument, together with
                        // its country code.
                        TianShuAPI.fastBindCardImage3(mTaskToken, xedit, null, email, mEntity.mCountryCode.getCode());
                    }
                } catch (TianShuException e) {
                    e.printStackTrace();
                }

                try {
                    // optInt returns 0 for a missing key, so a reply without task_state routes to
                    // the final else branch and closes the screen; on_5d likewise defaults to 0.
                    JSONObject jsonObject = TianShuAPI.queryBindProgress3(mTaskToken);
                    result = jsonObject.optInt("task_state");
                    on_5d = jsonObject.optInt("on_5d");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            mCanVerifyClick = true;
            // task_state 5 stores 5 under key_pre_bind_progress and closes; state 4 then checks
            // on_5d, which decides between the notice screen and storing 3. Any on_5d other than 0
            // or 1 leaves the screen open.
            if (result == 5) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                sp.edit()
                .putInt("key_pre_bind_progress", 5)
                .commit();
                finish();
            } else if (result == 4) {
                if(on_5d == 0) {
                    Intent intent = new Intent(SelectVerifyEmailActivity.this, VerifyNoticeFagment.Activity.class);
                    startActivity(intent);
                    finish();
                } else if (on_5d == 1) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                    sp.edit()
                            .putInt("key_pre_bind_progress", 3).commit();
                    finish();
                }

            } else if (result > 0) {
                // Any other positive state restarts the normal path: a mail for an email entry, or
                // an SMS for a phone entry.
                if (mEntity.mData.contains("@")) {
                    new SendMailTask().execute(mEntity.mData);
                } else {
                    // fast verification failed, resend the activation SMS instead
                    int p = mPosition - mListView.getFirstVisiblePosition();
                    View row = mListView.getChildAt(p);
                    if (row == null) {
                        row = mListView.getAdapter().getView(mPosition, null, mListView);
                    }
                    // The tags are read the same way as in onClick: the country code from
                    // item_content and the number from the country button.
                    TextView nameTextView = (TextView) row.findViewById(R.id.item_content);
                    Button selectBtn = (Button) row.findViewById(R.id.item_change_countrycode);
                    String tagCC = (String) nameTextView.getTag();
                    String tagPN= (String) selectBtn.getTag();
                    new SendVCodeTask(mContext, true).execute(tagCC, tagPN, "bind_card_image");
                }
            } else {
                // States 0 and below close the screen without further action.
                finish();
            }
        }
    }

    /**
     * Dialog for correcting an email or phone beside the card image. OK checks the input and
     * reports it through AccountEditCommit, and setDialogDismiss decides whether the dialog stays
     * open. The callback is a plain field and not part of the arguments, so a recreated fragment
     * has none until setAccountEditCommit is called again; the commit paths then show a toast,
     * except the direct phone commit, which just closes.
     */
    public static class EditSelectedDialogFragment extends DialogFragment {
        
        int mType = TYPE_EMAIL;

        String mAccount;
        
        public String mCountryCode;  // For modify the country code
        public String mCountryName;
        
        private String mImagePath;
        
        public AccountEditCommit mAccountEditCommit;
        
        public static int TYPE_EMAIL = 0;
        public static int TYPE_PHONE = 1;
        
        /**
         * Snapshots of the values at creation. OK compares against them to treat an unchanged
         * input as a cancel, and they are the base for the similarity check.
         */
        String mPreAccount; // for similar
        public String mPreCountryCode;
        
        /**
         * When true, the warning about a dissimilar new value is skipped and the value is
         * committed directly.
         */
        public boolean mIsEdit;
        
        public interface AccountEditCommit {

            public void onCommitPhone(String editText, String countrycode, String countryname);

            public void onCommitEmail(String editText);

        }

        /**
         * Every value goes into the arguments bundle, so onCreate can restore it after the
         * fragment is recreated.
         */
        public static EditSelectedDialogFragment getInstance(int type, String account, String countryCode, String countryName, String path, boolean iseditedphone) {
            EditSelectedDialogFragment fragment = new EditSelectedDialogFragment();
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putString("account", account);
            args.putString("countrycode", countryCode);
            args.putString("countryName", countryName);
            args.putString("path", path);
            args.putBoolean("isEdit", iseditedphone);
            fragment.setArguments(args);
            return fragment;
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mType = getArguments().getInt("type");
            mAccount = getArguments().getString("account");
            mImagePath = getArguments().getString("path");
            mCountryCode = getArguments().getString("countrycode");
            mCountryName = getArguments().getString("countryName");
            mIsEdit = getArguments().getBoolean("isEdit");
            // Taken after the arguments are read, so the snapshots hold the values as opened,
            // before any edit or country pick.
            mPreAccount = mAccount;
            mPreCountryCode = mCountryCode;
            CardUtils.debug(TAG, "onCreate path is mImagePath" + mImagePath);
        }
        
        public void setAccountEditCommit(AccountEditCommit accountEditCommit) {
            this.mAccountEditCommit = accountEditCommit;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View view = View.inflate(getActivity(), R.layout.edit_mycard_edit_selected, null);
            TextView textview = (TextView) view.findViewById(R.id.select_verify_edit_text);
            ImageView imageView = (ImageView) view.findViewById(R.id.mycard_imageview);
            final Button button = (Button) view.findViewById(R.id.select_verify_countrycode);
            final EditText edittext = (EditText) view.findViewById(R.id.select_verify_phonenumber);

            int title = 0;
            // Email mode hides the country button and uses an email keyboard without suggestions;
            // phone mode uses the phone keypad. Any other type leaves the title at 0.
            if(mType == TYPE_EMAIL)  // type?: email / phone
            {
                textview.setText(R.string.c_notice_edit_email);
                button.setVisibility(View.GONE);  // gone for email
                title = R.string.c_modify_email;
               
                edittext.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
            }
            else if(mType == TYPE_PHONE)
            {
                textview.setText(R.string.c_notice_edit_mobile);
                title = R.string.c_modify_mobile;
                
                edittext.setInputType(InputType.TYPE_CLASS_PHONE);
            }

            // The button reads "name(+code)", for example "United Kingdom(+44)"; with no code it
            // prompts the user to choose a country.
            if (!TextUtils.isEmpty(mCountryCode)) {
                button.setText(mCountryName + "(+" + mCountryCode + ")");
            } else {
                button.setText(R.string.c_select_country);
            }
            edittext.setText(mAccount);
            // decodeFile returns null for a null path or an undecodable file, and
            // setImageBitmap(null) then leaves the image empty.
            Bitmap bp = BitmapFactory.decodeFile(mImagePath);
            imageView.setImageBitmap(bp);  // for card img

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RegisterAccountActivity.ChoosePhoneCountryCodeDialogFragment cpFragment = new RegisterAccountActivity.ChoosePhoneCountryCodeDialogFragment();
                    cpFragment.setOnCountryCodeSelect(new RegisterAccountActivity.OnCountryCodeSelect() {
                        @Override
                        public void onItemSelected(CountryCode countryCode) {
                            Logger.print(4360);
                            GAUtil.trackEvent(getActivity(), "SelectVerifyEmailActivity", "oc_5d_auth_card_4_2_2b_modify_country_code", "", 0);
                            String code = countryCode.getCode();
                            String country = countryCode.getCountry();
                            button.setText(country + "(+" + code + ")");
                            // The pick is only stored here; it takes effect when OK is pressed.
                            mCountryCode = code;
                            mCountryName = country;
                        }
                    });
                    cpFragment.show(EditSelectedDialogFragment.this.getActivity()
                            .getSupportFragmentManager(),
                            "SelectVerifyEmailActivity_countryCode");
                }
            });

            // Every path in both buttons ends in setDialogDismiss, whose flag decides whether this
            // dialog closes or stays for another try.
            DialogHelper dialog = new DialogHelper.Builder(getActivity())
                    .setTitle(title)
                    .setView(view)
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setDialogDismiss(dialog, true);
                                }
                            })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            mAccount = edittext.getText().toString();
                            
                            if(mType == TYPE_PHONE)
                            {
                                // if not changed, exit;
                                if(mPreAccount.equals(mAccount)
                                        && mPreCountryCode.equals(mCountryCode)) {
                                    // An unchanged number and code close the dialog without
                                    // calling the callback.
                                    setDialogDismiss(dialog, true);
                                } else {
                                    boolean isGoodPhone = false;
                                    try {
                                        // A null or non-numeric country code makes Integer.valueOf
                                        // throw; the catch leaves isGoodPhone false, which shows
                                        // the error toast and keeps the dialog open.
                                        isGoodPhone = CardUtils.isPhoneFormated(
                                                mAccount,
                                                Integer.valueOf(mCountryCode).intValue());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (isGoodPhone) {
                                        // The dialog is kept open while the similarity check runs
                                        // and a warning may be shown over it.
                                        setDialogDismiss(dialog, false);
                                        boolean isSimilar = false;
                                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                                        try {
                                            // The old number is parsed with the device locale's
                                            // region, and its national part is compared with the
                                            // new input. A parse failure leaves isSimilar false,
                                            // so the warning appears unless mIsEdit is set.
                                            Phonenumber.PhoneNumber pNumber = phoneUtil.parse(
                                                    mPreAccount, CardUtils.getLocaleRegion(getActivity()));
                                            String nationNumber = pNumber.getNationalNumber() + "";
                                            isSimilar = MyCardUtil.isSimilarString2(
                                                    nationNumber, mAccount);
                                        } catch (NumberParseException e1) {
                                            e1.printStackTrace();
                                        }
                                        // 如果不相似，弹出警告框，之后再处理
                                        if ((!mIsEdit) && (!isSimilar)) {
                                            // 不相似
                                            new DialogHelper.Builder(getActivity()).setTitle(R.string.c_text_tips)
                                                    .setMessage(R.string.c_notice_edit_mobile)
                                                    .setNegativeButton(R.string.c_msg_check, new DialogInterface.OnClickListener() {
                                                        
                                                        // "Check" closes only the warning and leaves the
                                                        // edit dialog open so the user can correct the
                                                        // number.
                                                        @Override
                                                        public void onClick(DialogInterface innerDialog, int innerWhich) {
                                                            setDialogDismiss(dialog, false);
                                                        }
                                                    }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        
                                                        @Override
                                                        public void onClick(DialogInterface innerDialog, int innerWhich) {
                                                            // Confirming the warning commits the dissimilar
                                                            // number anyway; without a callback the dialog stays
                                                            // open with an error toast.
                                                            if (mAccountEditCommit != null) {
                                                                mAccountEditCommit
                                                                        .onCommitPhone(
                                                                                mAccount,
                                                                                mCountryCode,
                                                                                mCountryName);
                                                                setDialogDismiss(
                                                                        dialog, true);
                                                            } else {
                                                                setDialogDismiss(dialog, false);
                                                                Toast.makeText(
                                                                        getActivity(),
                                                                        R.string.c_msg_input_right_mobile,
                                                                        Toast.LENGTH_LONG)
                                                                        .show();
                                                            }
                                                        }
                                                    }).create().show();
                                        } else {
                                            // For a similar number, or one already edited, the
                                            // value is committed at once; in this phone path the
                                            // dialog closes even when there is no callback.
                                            if (mAccountEditCommit != null) {
                                                mAccountEditCommit
                                                        .onCommitPhone(mAccount,
                                                                mCountryCode,
                                                                mCountryName);
                                            }
                                            setDialogDismiss(dialog, true);
                                        }
                                        
                                    } else {
                                        // A badly formatted number keeps the dialog open and shows
                                        // the phone error.
                                        setDialogDismiss(dialog, false);
                                        Toast.makeText(getActivity(),
                                                R.string.c_msg_error_phone,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            // end of TYPE_PHONE
                            else if (mType == TYPE_EMAIL) {
                                // if not changed, exit;
                                if (mPreAccount.equals(mAccount)) {
                                    // An unchanged address closes the dialog without calling the
                                    // callback.
                                    setDialogDismiss(dialog, true);
                                } else if (CardUtils.isEmailFormated(mAccount)) {
                                    setDialogDismiss(dialog, false);
                                    // For emails the whole old and new addresses are compared; no
                                    // parsing step is needed.
                                    boolean b = MyCardUtil.isSimilarString2(
                                            mPreAccount, mAccount);
                                    // 如果不相似，弹出警告框，之后再处理
                                    if ((!mIsEdit) && (!b)) {
                                        new DialogHelper.Builder(getActivity())
                                                .setTitle(R.string.c_text_tips)
                                                .setMessage(
                                                        R.string.c_notice_edit_email)
                                                .setNegativeButton(
                                                        R.string.c_msg_check,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface innerDialog,
                                                                    int innerWhich) {
                                                                setDialogDismiss(
                                                                        dialog,
                                                                        false);
                                                            }
                                                        })
                                                .setPositiveButton(
                                                        android.R.string.ok,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface innerDialog,
                                                                    int innerWhich) {
                                                                if (mAccountEditCommit != null) {
                                                                    mAccountEditCommit
                                                                            .onCommitEmail(mAccount);
                                                                    setDialogDismiss(
                                                                            dialog,
                                                                            true);
                                                                } else {
                                                                    setDialogDismiss(
                                                                            dialog,
                                                                            false);
                                                                    Toast.makeText(
                                                                            getActivity(),
                                                                            R.string.c_msg_input_right_email,
                                                                            Toast.LENGTH_LONG)
                                                                            .show();
                                                                }
                                                            }
                                                        }).create().show();
                                    } else {
                                        if (mAccountEditCommit != null) {
                                            mAccountEditCommit
                                                    .onCommitEmail(mAccount);
                                            setDialogDismiss(dialog, true);
                                        } else {
                                            setDialogDismiss(dialog, false);
                                            Toast.makeText(getActivity(),
                                                    R.string.c_msg_input_right_email,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    
                                } else {
                                    // An invalid address keeps the dialog open after the toast.
                                    Toast.makeText(getActivity(),
                                            R.string.c_msg_input_right_email,
                                            Toast.LENGTH_LONG).show();
                                    setDialogDismiss(dialog, false);
                                }
                            }
                            // end of TYPE_EMAIL
                        }
                    }).create();

            // Asks the input method to hide the keyboard for the number field's window as the
            // dialog is built.
            if (getActivity() != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.findViewById(R.id.select_verify_phonenumber).getWindowToken(), 0);
                }
            }
            return dialog;
        }

        /**
         * The content comes from onCreateDialog; this override only passes through to the
         * superclass.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        /**
         * Passing false stores false in the dialog's mShowing flag, taken from the superclass of
         * its runtime class. Dialog's dismiss path returns early while that flag is false, so the
         * dialog stays up, even against the automatic dismiss after a button click. Passing true
         * restores the flag and closes the dialog.
         */
        final void setDialogDismiss(DialogInterface dialog, boolean dismiss) {
            try {
                // If the superclass has no such field, the exception is caught before dismiss()
                // runs, so this call changes nothing.
                Field field = dialog.getClass().getSuperclass()
                        .getDeclaredField("mShowing");
                field.setAccessible(true);
                field.set(dialog, dismiss);
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
    
    /**
     * Runs after a successful login: attaches the bind task to the now logged-in account, then
     * reads the task state to choose the next screen.
     */
    class BindByBokenTask  extends AsyncTask<String, Integer, Integer> {

        final int RESULT_BIND_OK = 0;
        final int RESULT_BIND_FAIL = -1;
        private ProgressDialogCompat mProgressDialog;
        

        @Override
        protected Integer doInBackground(String... params) {
            // Stays RESULT_BIND_FAIL only if the progress query throws, or if the server itself
            // reports -1.
            int result = RESULT_BIND_FAIL;
            if(TextUtils.isEmpty(mTaskToken)) {
                mTaskToken = CardUtils.getTaskToken(SelectVerifyEmailActivity.this);
            }
            // A failed attach is only logged; the progress query still runs and decides the
            // outcome.
            try {
                TianShuAPI.attachBindCardImage(mTaskToken);
            } catch(Exception e) {
                e.printStackTrace();
                CardUtils.error(TAG, "TianShuAPI.attachBindCardImage e=" + e.getMessage());
            }
            try {
                JSONObject jsonObject = TianShuAPI.queryBindProgress3(mTaskToken);
                CardUtils.debug(TAG, "jsonObject=" + jsonObject.toString());
                result = jsonObject.optInt("task_state");
            } catch (TianShuException e) {
                e.printStackTrace();
            }
            CardUtils.debug(TAG, "BindByBokenTask mTaskToken is " + mTaskToken + " result is " + result);
            return result;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(mProgressDialog == null) {
                mProgressDialog = new ProgressDialogCompat(SelectVerifyEmailActivity.this);
            }
            mProgressDialog.show();
        }
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // Example: a query exception leaves -1, which shows the login-failed toast and closes.
            // State 4 opens the notice screen, state 5 also stores 5 under key_pre_bind_progress,
            // and every other state just closes.
            if (result == RESULT_BIND_FAIL) {
                 Toast.makeText(SelectVerifyEmailActivity.this,
                 R.string.c_mycard_register_toast_login_fail,
                 Toast.LENGTH_SHORT).show();
                 finish();
            } else if (result == 4) {
                Intent intent = new Intent(SelectVerifyEmailActivity.this, VerifyNoticeFagment.Activity.class);
                startActivity(intent);
                finish();
            } else {
                if(result == 5) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SelectVerifyEmailActivity.this);
                    sp.edit()
                            .putInt("key_pre_bind_progress", 5).commit();
                } 
                finish();
            }
        }
    }

    /**
     * Both login request codes start BindByBokenTask on RESULT_OK and show a toast otherwise. A
     * capture result opens the image viewer to add the new card picture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        CardUtils.debug(TAG, "onActivityResult requestCode is " + requestCode + " resultcode is " + resultCode);
        if (REQUEST_LOGIN_WITH_EMAIL == requestCode) {
            if (resultCode == RESULT_OK) {
             new BindByBokenTask().execute();
            } else {
             Toast.makeText(this, R.string.c_mycard_register_toast_login_fail,
             Toast.LENGTH_SHORT).show();
            }
        } else if (REQUEST_LOGIN_WITH_NO_EMAIL == requestCode || REQUEST_LOGIN_WITH_EMAIL == requestCode) {
            if (resultCode == RESULT_OK) {
                new BindByBokenTask().execute();
            } else {
                Toast.makeText(this, R.string.c_mycard_register_toast_login_fail,
                        Toast.LENGTH_SHORT).show();
            }            
        } else if (requestCode == BindUtil.REQ_ID_CAPTURE_IMAGE) {
            // Only a successful capture does anything; a cancelled capture leaves this screen as
            // it was.
            if (resultCode == RESULT_OK) {
                    CardUtils.debug(TAG, "BindUtil.mCaptureFilePath=" + BindUtil.mCaptureFilePath);
                    Uri uri = null;
                    if (intent != null) {
                        uri = intent.getData();
                    }
                    if (uri == null) {
                        uri = Uri.parse("file://" + BindUtil.mCaptureFilePath);
                    }
                    // The viewer is told to add this as the user's own card, that it came from
                    // this screen, and that the system camera took it.
                    Intent viewImageIntent = new Intent(this, ViewImageActivity.class);
                    viewImageIntent.setData(uri);
                    viewImageIntent.putExtra("add_my_card", true);
                    viewImageIntent.putExtra("from_capture_activity", false);
                    viewImageIntent.putExtra("key_add_mycard_from_select", true);

                    viewImageIntent.putExtra("capture_by_sys_camera", true);
                    startActivity(viewImageIntent);
            }
        }
    };
    
    /**
     * Old-style managed dialog factory: only BIND_PRG_DLG is built here, and other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dia;
        switch (id) {
        case BIND_PRG_DLG: {
            ProgressDialogCompat pd = new ProgressDialogCompat(this);
            dia = pd;

            pd.setMessage(getString(R.string.c_mycard_bind_in_process));
            // Not cancelable, so back can't hide the dialog while the bind is running.
            pd.setCancelable(false);
            pd.setProgressStyle(ProgressDialogCompat.STYLE_SPINNER);
        }
            break;

        default:
            dia = super.onCreateDialog(id);
            break;
        }

        return dia;
    }

    /**
     * Shown when the chosen entry already belongs to another account, or is registered under one.
     * State > 0 shows the bound text with the account, and otherwise the registered text. Its
     * three buttons recapture the card, log in, or contact support with diagnostic details. The
     * login button is hidden when no account is logged out.
     */
    @SuppressLint("ValidFragment")
    public static class BoundEmailLoginDialog extends DialogFragment {
        public static final String KEY_DIALOG_EMAIL = "dialog_target_email";

        public static final String KEY_DIALOG_ACCOUNT_STATE = "dialog_is_register";

        public static final String KEY_DIALOG_COUNTRYCODE = "dialog_target_countrycode";

        public static final String KEY_TASKTOKEN = "BoundEmailLoginDialog.taskToken";
        public static final String KEY_CARDID = "BoundEmailLoginDialog.CARDID";

        long mCardId;
        String mTaskToken;

        /**
         * boundStep is the entry's state; logincoutry is null for emails and holds the country
         * code for phones.
         */
        public static BoundEmailLoginDialog getInstance(int boundStep,String logincoutry, final String loginAccount, String taskToken, long cardId) {
            BoundEmailLoginDialog blDialog = new BoundEmailLoginDialog();

            Bundle args = new Bundle();
            args.putInt(KEY_DIALOG_ACCOUNT_STATE, boundStep);
            args.putString(KEY_DIALOG_EMAIL, loginAccount);
            args.putString(KEY_TASKTOKEN, taskToken);
            args.putString(KEY_DIALOG_COUNTRYCODE, logincoutry);
            args.putLong(KEY_CARDID, cardId);
            blDialog.setArguments(args);
            return blDialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle b = getArguments();
            // The token and card id are copied to fields for the support button's details and
            // card-image lookup.
            if(b != null) {
                this.mTaskToken = b.getString(KEY_TASKTOKEN);
                mCardId = b.getLong(KEY_CARDID);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = this.getArguments();
            View view = View.inflate(getActivity(), R.layout.mycard_dialog_bound_email_login, null);
            TextView tv = (TextView) view.findViewById(R.id.textview_tip);
            TextView loginTv = (TextView) view.findViewById(R.id.text_login_tips);
            TextView supportTv = (TextView) view.findViewById(R.id.textview_logerror);
            TextView recaptureTv = (TextView) view.findViewById(R.id.text_recapture);
            final int state = args.getInt(KEY_DIALOG_ACCOUNT_STATE);
            final String loginEmail = args.getString(KEY_DIALOG_EMAIL);
            final String countryCode = args.getString(KEY_DIALOG_COUNTRYCODE);
            String msg = null;
            // Example: state 1 with code "44" and number "7700900123" shows "+447700900123"; an
            // email with a null code shows the address alone.
            if (state > 0) {
                String acc = (countryCode == null) ? "" : "+" + countryCode;
                acc += loginEmail;
                msg = getString(R.string.c_mycard_dialog_label_tips_bounded, acc);
                loginTv.setText(R.string.c_msg_login_acccount_validate);
                supportTv.setText(R.string.c_msg_appeal);
            } else {
                msg = getString(R.string.c_mycard_dialog_label_tips_registered);
                loginTv.setText(R.string.c_msg_login_ar_account);
                supportTv.setText(R.string.c_mycard_dialog_label_tips_logerror);
            }
            tv.setText(msg);

            Button btn_login = (Button) view.findViewById(R.id.btn_login);
            // When an account is logged in, the login hint and login button are hidden, leaving
            // recapture and support.
            final boolean isLoggedOut = CardUtils.isAccountLogOut(getActivity());
            if (!isLoggedOut) {
                if (state > 0) {
                    Logger.print(4370);
                    GAUtil.trackEvent(getActivity(), "BoundEmailLoginDialog", "dp_5d_auth_card_4_2_2f", "", 0);
                } else {
                    Logger.print(4330);
                    GAUtil.trackEvent(getActivity(), "BoundEmailLoginDialog", "dp_5d_auth_card_4_2_1c", "", 0);
                }
                view.findViewById(R.id.text_login_tips).setVisibility(View.GONE);
                btn_login.setVisibility(View.GONE);
            } else {
                if (state > 0) {
                    Logger.print(4380);
                    GAUtil.trackEvent(getActivity(), "BoundEmailLoginDialog", "dp_5d_auth_card_4_2_2g", "", 0);
                } else {
                    Logger.print(4320);
                    GAUtil.trackEvent(getActivity(), "BoundEmailLoginDialog", "dp_5d_auth_card_4_2_1b", "", 0);
                }
               
            }
            Button btn_support = (Button) view.findViewById(R.id.btn_support);
            // Recapture logs the state and login combination, opens the capture flow from the host
            // activity, and closes this dialog.
            view.findViewById(R.id.btn_recapture).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (state  > 0) {
                        if (isLoggedOut) {
                            Logger.print(4373);
                            GAUtil.trackEvent(getActivity(), "BoundEmailLoginDialog", "cc_5d_auth_card_4_2_2f_recapture", "", 0);
                        } else {
                            Logger.print(4382);
                            GAUtil.trackEvent(getActivity(), "BoundEmailLoginDialog", "cc_5d_auth_card_4_2_2g_recapture", "", 0);
                        }
                        
                    } else {
                        if (isLoggedOut) {
                            Logger.print(4323);
                            GAUtil.trackEvent(getActivity(), "BoundEmailLoginDialog", "cc_5d_auth_card_4_2_1b_recapture", "", 0);
                        } else {
                            Logger.print(4332);
                            GAUtil.trackEvent(getActivity(), "BoundEmailLoginDialog", "cc_5d_auth_card_4_2_1c_recapture", "", 0);
                        }
                    }
                    // This uses the one-argument overload, unlike the activity's "all wrong"
                    // click, which passes true as well.
                    BindUtil.go2CaptureMycard(BoundEmailLoginDialog.this.getActivity());
                    BoundEmailLoginDialog.this.dismiss();
                }
            });
            btn_login.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (state  > 0) {
                        if (isLoggedOut) {
                            Logger.print(4371);
                            GAUtil.trackEvent(getActivity(), "BoundEmailLoginDialog", "cc_5d_auth_card_4_2_2f_login", "", 0);
                        }
                        
                    } else {
                        if (isLoggedOut) {
                            Logger.print(4321);
                            GAUtil.trackEvent(getActivity(), "BoundEmailLoginDialog", "cc_5d_auth_card_4_2_1b_login", "", 0);
                        }
                    }
                    // The login starts from the host activity, so its result reaches that
                    // activity's onActivityResult under the request code chosen below.
                    Intent i = new Intent(getActivity(), LoginAccountActivity.class);
                    i.putExtra("extra_from_bound_email", true);
                    // States 2 and 3 pre-fill the login screen with the entry and use
                    // REQUEST_LOGIN_WITH_EMAIL; every other state logs in without a preset
                    // account.
                    if(state == 2 || state == 3) {
                        i.putExtra("extra_login_email", loginEmail);
                        getActivity().startActivityForResult(i, REQUEST_LOGIN_WITH_EMAIL);
                    } else {
                        getActivity().startActivityForResult(i, REQUEST_LOGIN_WITH_NO_EMAIL);
                    }
                    BoundEmailLoginDialog.this.dismiss();
                }
            });
            btn_support.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (state  > 0) {
                        if (isLoggedOut) {
                            Logger.print(4372);
                            GAUtil.trackEvent(getActivity(), "BoundEmailLoginDialog", "cc_5d_auth_card_4_2_2f_contact_us", "", 0);
                        } else {
                            Logger.print(4381);
                            GAUtil.trackEvent(getActivity(), "BoundEmailLoginDialog", "cc_5d_auth_card_4_2_2g_contact_us", "", 0);
                        }
                        
                    } else {
                        if (isLoggedOut) {
                            Logger.print(4322);
                            GAUtil.trackEvent(getActivity(), "BoundEmailLoginDialog", "cc_5d_auth_card_4_2_1b_contact_us", "", 0);
                        } else {
                            Logger.print(4331);
                            GAUtil.trackEvent(getActivity(), "BoundEmailLoginDialog", "cc_5d_auth_card_4_2_1c_contact_us", "", 0);
                        }
                    }
                    
                    // Each known state builds a shown message and a hidden block of diagnostic
                    // lines. States 2 and 3 and state 1 differ only in the error string, and state
                    // 0 also attaches the card image file. Any other state sends only
                    // EXTRA_ASUPPORT.
                    Intent intent = new Intent(getActivity(), ReportLogActivity.class);
                    intent.putExtra("EXTRA_ASUPPORT", true);
                    // The hidden lines hold app id, version, state, account and token, each ending
                    // in a newline, so support receives one item per line.
                    if (state == 2 || state == 3) {
                        intent.putExtra("extra_contact_support_show_string",
                                getString(R.string.contact_support_error_login_resgister));
                        StringBuilder symptoms = new StringBuilder();
                        symptoms.append(getString(R.string.key_app_id)).append("\n");
                        symptoms.append(getString(R.string.app_version)).append("\n")
                                .append(getString(R.string.contact_support_tag_boundstep, state))
                                .append("\n")
                                .append(getString(R.string.contact_support_tag_email, loginEmail))
                                .append("\n");
                        // The user id is added only while logged in, since only then does a
                        // current account exist.
                        if (!isLoggedOut) {
                            BcrApplication.AccountState as = ((BcrApplication) getActivity()
                                    .getApplication()).getCurrentAccount();
                            symptoms.append(
                                    getString(R.string.contact_support_tag_userid,
                                            as.getUid())).append("\n");
                        }
                        symptoms.append(
                                getString(R.string.contact_support_tag_token, mTaskToken))
                                .append("\n")
                                .append(getString(R.string.contact_support_error_login_resgister));
                        intent.putExtra("extra_contact_support_hide_string",
                                symptoms.toString());
                    } else if (state == 1) {
                        intent.putExtra("extra_contact_support_show_string",
                                getString(R.string.contact_support_error_login_bounded));
                        StringBuilder symptoms = new StringBuilder();
                        symptoms.append(getString(R.string.key_app_id)).append("\n");
                        symptoms.append(getString(R.string.app_version)).append("\n")
                                .append(getString(R.string.contact_support_tag_boundstep, state))
                                .append("\n")
                                .append(getString(R.string.contact_support_tag_email, loginEmail))
                                .append("\n");
                        if (!isLoggedOut) {
                            BcrApplication.AccountState as = ((BcrApplication) getActivity()
                                    .getApplication()).getCurrentAccount();
                            symptoms.append(
                                    getString(R.string.contact_support_tag_userid,
                                            as.getUid())).append("\n");
                        }
                        symptoms.append(
                                getString(R.string.contact_support_tag_token, mTaskToken))
                                .append("\n")
                                .append(getString(R.string.contact_support_error_login_bounded));
                        intent.putExtra("extra_contact_support_hide_string",
                                symptoms.toString());
                    } else if (state == 0) {
                        intent.putExtra("extra_contact_support_show_string",
                                getString(R.string.contact_support_error_card_used_title));
                        intent.putExtra("extra_contact_support_hide_string",
                                getString(R.string.key_app_id) + "\n"
                                        + getString(R.string.app_version) + "\n"
                                        + getString(R.string.contact_support_tag_boundstep, state)
                                        + "\n"
                                        + getString(R.string.contact_support_error_card_used));

                        // The rows for this card are looked up through the person content uri with
                        // the card id appended.
                        Uri lookupUri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, mCardId);
                        String[] fileProjection = new String[] { "data1", "content_mimetype" };

                        // Only rows whose content_mimetype is 12 are read. The first non-empty
                        // data1 path is attached as a file uri, and the cursor is closed whether
                        // or not a path was found.
                        Cursor fileCursor = getActivity().getContentResolver().query(lookupUri, fileProjection, "content_mimetype=12", null, null);
                        if (fileCursor != null) {
                            while(fileCursor.moveToNext()) {
                                String path = fileCursor.getString(0);
                                if(!TextUtils.isEmpty(path)) {
                                    File f = new File(path);
                                    Uri aFileUri = Uri.fromFile(f);
                                    intent.putExtra("EXTRA_ASUPPORT_FILE", aFileUri);
                                    break;
                                }
                            }
                            fileCursor.close();
                        }
                    }
                    startActivity(intent);
                    BoundEmailLoginDialog.this.dismiss();
                }
            });
            // Buttons live inside the inflated view, so the dialog itself has only a title and
            // that view.
            DialogHelper dialog = new DialogHelper.Builder(getActivity()).setTitle(R.string.c_dialog_title_email_bounded).setView(view).create();
            return dialog;
        }
    }
    
    /**
     * Serializable because lists of it travel in the INTENT_SELECT_ENTITIES extra. mCountryCode's
     * class must be serializable too for a non-null value to be written. mData holds an email when
     * it contains "@", otherwise a phone number shown after its country code. The fields (mData,
     * mState, mCountryCode, mXedit: edited by the user) live in the entity package's class, which
     * CardUtils.getMobileDetails returns; this name stays for the callers.
     */
    public static class SelectEmailOrMobileEntity extends com.pelrofen.camcard.entity.SelectEmailOrMobileEntity {
        /**
         * A fixed id keeps the serialized form stable for INTENT_SELECT_ENTITIES extras; changing
         * it makes previously written streams unreadable.
         */
        private static final long serialVersionUID = 733877455765732312L;
        }
}
