/*
 * Builds the user's own card quickly from a typed name and mobile number, or switches to capturing
 * a photo of a paper card. The country code from a picker dialog and the number field are joined
 * into one phone string, both when drawing the card image from the first template and when storing
 * the phone row. Saving runs in SaveMyCardTask: it inserts a card row, applies a batch of content
 * rows tied to that row's id, marks the profile file for sync and makes the card the account's
 * default. On success it starts a sync, records the card type in preferences and returns to
 * CytaTiaActivity, and the activity finishes either way.
 */
package com.pelrofen.camcard.cytatia.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CameraUtil;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.entity.CountryCode;
import com.pelrofen.camcard.entity.NameEntity;
import com.pelrofen.camcard.mycard.BindUtil;
import com.pelrofen.camcard.entity.SelectEmailOrMobileEntity;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.drawcard.CardDraw;
import app.card2.CardTemplate;
import com.pelrofen.log.Logger;
import app.net.ShortUuid;
import com.pelrofen.tsapp.RegisterAccountActivity;
import com.pelrofen.tsapp.sync.MyCardSyncThread;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.GetCardImageUtil;
import com.pelrofen.vcard.VCardEntry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FastCreateMyCardActivity extends ActionBarActivity implements
        View.OnClickListener {
    
    private final static String TAG = "FastCreateMyCardFragment";
    /**
     * Set only when the system camera is used; saved in onSaveInstanceState and restored in
     * onCreate, so onActivityResult still has it if the activity was recreated while the camera
     * app ran.
     */
    private String mCaptureFilePath = null;
    private Button mSelectAreaBtn;
    /**
     * Dialing code without the "+", first taken from device defaults in init and then replaced by
     * the dialog selection.
     */
    private String mPhoneIso;
    private TextView mCountryCodeTextView;
    private EditText mPhoneNumberEditText;
    private View mNameField;
    /**
     * Bound to mNameField in init; fresh() must be called before its fields are read, as
     * doInBackground does.
     */
    NameEntity mNameEntity;
    
    /**
     * Path of the generated card JPEG; stays null if drawing or storing fails, and that null is
     * then written as data1 of the image row.
     */
    private String mTrimedCardImg;
    private String mHeadThumbImg;
    /**
     * Read from the launching intent under "add_my_card_exchange_preclickid", -1 when absent, and
     * passed unchanged to the in-app camera flow.
     */
    private int preClickId = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fast_create_mycard);
        if(getIntent()!=null)
        {
            preClickId = getIntent().getIntExtra("add_my_card_exchange_preclickid", -1);
        }
        if (savedInstanceState != null) {
            mCaptureFilePath = savedInstanceState.getString("capture_file_path");
        }

        mNameField = findViewById(R.id.name_field);
        mSelectAreaBtn = (Button) findViewById(R.id.phone_btn_area);
        mCountryCodeTextView = (TextView) findViewById(R.id.countrycode_textview);
        mPhoneNumberEditText = (EditText) findViewById(R.id.mobile_number);
        mSelectAreaBtn.setOnClickListener(this);
        findViewById(R.id.pick_my_card).setOnClickListener(this);
        // init runs after the views are looked up because it writes the default country into them.
        init();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("capture_file_path", mCaptureFilePath);
    }
    
    /**
     * Creates an empty NameEntity bound to the name field and pre-fills the country button and the
     * "+code" label from CardUtils.getMobileDetails.
     */
    void init()
    {
        mNameEntity = 
                new NameEntity(null, null, null, null, null);
        mNameEntity.bind(mNameField, null);
        
        SelectEmailOrMobileEntity entity = CardUtils.getMobileDetails(this, null);
        mPhoneIso = entity.mCountryCode.getCode();
        mSelectAreaBtn.setText(entity.mCountryCode.getCountry());
        mCountryCodeTextView.setText("+" + mPhoneIso);

        // When no code is known the button shows a "select country" prompt instead, while the
        // label shows a bare "+".
        if(TextUtils.isEmpty(mPhoneIso)){
            mSelectAreaBtn.setText(R.string.c_select_country);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_next, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Saving starts only from this menu item, and the database work runs off the main thread
        // in the task.
        if( id == R.id.menu_save)
        {
            new SaveMyCardTask().execute();
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == android.app.Activity.RESULT_OK) {
            // 100 is the request code that onClick passes to go2PickMycard.
            if (requestCode == 100) {
                Uri u = null;
                if (data != null) {
                    u = data.getData();
                }
                // A content Uri returned by the camera flow takes precedence; otherwise the image
                // is expected at mCaptureFilePath, the path the system camera was given.
                if (u != null) {
                    GetCardImageUtil.go2ViewImageExchange(
                            this,
                            u,
                            true,
                            true,
                            preClickId);
                } else {
                    
                    GetCardImageUtil.go2ViewImageExchange(
                            this,
                            mCaptureFilePath,
                            true,
                            true,
                            preClickId);

                }
            }
            
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Builds a VCardEntry from the current name and phone, draws it with the first card template
     * and writes it as a JPEG at quality 90 under a random name. Called from doInBackground after
     * mNameEntity.fresh(). Exceptions are caught and printed, leaving mTrimedCardImg unchanged.
     */
    private void storeTempleteImage() {
        VCardEntry card = new VCardEntry();
        card.addNames(mNameEntity.famillyname,
                mNameEntity.givenname,
                mNameEntity.middlename, 
                mNameEntity.suffix, 
                mNameEntity.prefix);

        // The label already carries the "+", so code "44" and number "123456" give "+44123456";
        // the same join is repeated for the stored phone row.
        String phone = mCountryCodeTextView.getText().toString() + mPhoneNumberEditText.getText().toString();
        // The type 2 passed here is the same value stored as data2 of the phone row in
        // SaveMyCardTask.
        card.addPhone(2,
                phone,
                null,
                false);

        Bitmap mBitmap = null;
        try {
            List<CardTemplate> list = CardDraw.getCardTemplates();
            // Templates are loaded from the bundled card.zip asset only when none are loaded yet.
            if (list == null || list.size() < 1) {
                InputStream is = getAssets().open("card.zip");
                CardDraw.init(null, is);
            }
            mBitmap = CardDraw.drawCard(
                card,
                list.get(0).getId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try
        {
            String imgPath = Const.BCR_IMG_STORAGE_DIR + ShortUuid.gen() + ".jpg";
            if (mBitmap != null) {
                if (CardUtils.storeBitmap(
                        imgPath,
                        mBitmap,
                        90)) {
                    mTrimedCardImg = imgPath;
                }
                // The bitmap is recycled whether or not storing succeeded, freeing its pixel
                // memory.
                mBitmap.recycle();
            }

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Handles two views: the area button opens the country-code dialog, and the pick button starts
     * card capture when storage has room.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.phone_btn_area) {
            RegisterAccountActivity.ChoosePhoneCountryCodeDialogFragment cpFragment = new RegisterAccountActivity.ChoosePhoneCountryCodeDialogFragment();
            cpFragment.setOnCountryCodeSelect(new RegisterAccountActivity.OnCountryCodeSelect() {

                @Override
                public void onItemSelected(CountryCode countryCode) {
                    String code = countryCode.getCode();
                    String country = countryCode.getCountry();
                    mSelectAreaBtn.setText(country);
                    mCountryCodeTextView.setText("+" + code);
                    mPhoneIso = code;
                }
            });
            cpFragment.show(this.getSupportFragmentManager(),
                    TAG + "_countryCode");
        } else if (id == R.id.pick_my_card) {
            Logger.print(5143);
            GAUtil.trackEvent(this, "CytaTiaActivitys",
                    "click_on_improve_capture", "", 0L);
            // With no available space (zero or less) a toast is shown and no camera is opened.
            if (CardUtils.getAvailableSpace() > 0) {
                go2PickMycard(this, false,
                        100);
            } else {
                Toast.makeText(this, R.string.no_sdcard_label,
                        Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Chooses between the system camera app and the in-app recognizer from the
     * "setting_use_system_camera" preference, default false. The system camera gets a new
     * date-named path kept in mCaptureFilePath and the given requestCode, so its result comes back
     * to onActivityResult; the in-app recognizer gets extras marking an exchange my-card capture
     * with preClickId, and -1 as its code.
     */
    private void go2PickMycard(final Activity activity,
            boolean isCloseActivity, int requestCode) {

        boolean isUseSysCamera = PreferenceManager
                .getDefaultSharedPreferences(activity).getBoolean(
                        "setting_use_system_camera", false);

        if (isUseSysCamera) {
            mCaptureFilePath = Const.BCR_IMG_STORAGE_DIR + "/"
                    + CardUtils.getDateAsName() + ".jpg";
            BindUtil.go2SystemCameraApp(activity,
                    mCaptureFilePath, isCloseActivity,
                    requestCode);
        } else {
            Intent datat = new Intent();
            datat.putExtra("add_my_card", true);
            datat.putExtra("add_my_card_exchange", true);
            datat.putExtra("add_my_card_exchange_preclickid", preClickId);
            CameraUtil.recognizeImage(
                    activity,
                    -1, datat,
                    isCloseActivity);
        }

    }
    
    /**
     * Shows a progress dialog, does all reads and writes in doInBackground and reports back on the
     * main thread; the result is false only when the content batch throws.
     */
    class SaveMyCardTask extends AsyncTask<Void, Integer, Boolean> 
    {
        ProgressDialog mProgressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            mProgressDialog = new ProgressDialog(FastCreateMyCardActivity.this);
            mProgressDialog.show();
            
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            
            BcrApplication.AccountState account =
                    ((BcrApplication) FastCreateMyCardActivity.this.getApplication())
                            .getCurrentAccount();

            long aid = account.getId();

            // Used as sync_cid of the card row and, when a new sync-state row is inserted, as its
            // file_name.
            String vcfId = ShortUuid.gen();
            // One timestamp is shared by the card row and its content rows so their created and
            // modified times match.
            long time = System.currentTimeMillis();
            
            // fresh() must come before storeTempleteImage and format(), so the drawn image and the
            // sort key use what the user typed.
            mNameEntity.fresh();
            storeTempleteImage();
            
            ContentValues values = new ContentValues();
            values.put("sync_account_id", aid);
            values.put("card_source", 1);
            values.put("sync_cid", vcfId);
            values.put("recognize_state", 4);
            values.put("sort_name_pinyin", CardUtils.getStringPinyin(
                    mNameEntity.format(),
                    false));
            values.put("last_modified_time", time);
            values.put("created_date", time);

            Uri uri = null;
            uri = getBaseContext().getContentResolver().insert(
                    CardContacts.CardTable.CONTENT_URI,
                    values);

            // The new row's id links every content row through contact_id and is later stored as
            // the account's def_mycard.
            long mycardId = ContentUris.parseId(uri);

            values.clear();
            // The image, template, phone and name rows are collected and applied in a single
            // applyBatch call.
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation.Builder optionBuilder;
            // card image
            optionBuilder = ContentProviderOperation
                    .newInsert(CardContacts.CardContent.CONTENT_URI);
            optionBuilder.withValue("last_modified_time",
                    time);
            optionBuilder.withValue("contact_id",
                    mycardId);
            optionBuilder.withValue(
                    "content_mimetype",
                    12);
            optionBuilder.withValue(
                    "data1",
                    mTrimedCardImg);
            optionBuilder.withValue(
                    "data5",
                    mHeadThumbImg);
            ops.add(optionBuilder.build());

            // card template id
            optionBuilder = ContentProviderOperation
                    .newInsert(CardContacts.CardContent.CONTENT_URI);
            optionBuilder.withValue("last_modified_time",
                    time);
            optionBuilder.withValue("contact_id",
                    mycardId);
            optionBuilder.withValue(
                    "content_mimetype",
                    14);
            // The same first template that storeTempleteImage drew with is recorded for the card.
            optionBuilder.withValue(
                    "data1",
                    CardDraw.getCardTemplates().get(0).getId());
            ops.add(optionBuilder.build());

            // mobile phone
            optionBuilder = ContentProviderOperation
                    .newInsert(CardContacts.CardContent.CONTENT_URI);
            optionBuilder.withValue("last_modified_time",
                    time);
            optionBuilder.withValue("contact_id",
                    mycardId);
            optionBuilder.withValue(
                    "content_mimetype",
                    2);
            optionBuilder.withValue(
                    "data2",
                    2);
            String phone = mCountryCodeTextView.getText().toString() + mPhoneNumberEditText.getText().toString();
            optionBuilder.withValue(
                    "data1",
                    phone);
            ops.add(optionBuilder.build());

            ops.add(mNameEntity.buildOperation(mycardId));

            // If the batch throws, the task returns false and onPostExecute shows the save-failed
            // toast.
            try {
                getBaseContext().getContentResolver().applyBatch(
                        CardContacts.AUTHORITY,
                        ops);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            uri = CardContacts.FileSyncStateTable.CONTENT_URI;
            
            // Finds this account's profile sync row whose file_uid is 'mycard'; only the first
            // match's _id is used.
            String where = "folder='CamCard_Profile'"
                            + " AND "
                            + "sync_account_id="
                            + account.getId()
                            + " AND "
                            + "file_uid='mycard'";
            Cursor cursor = getBaseContext().getContentResolver().query(
                    uri,
                    new String[] {
                        "_id"
                    }, where,
                    null,
                    null);

            // -1 means no row was found, so the id > 0 test below takes the insert branch.
            long id = -1;
            if (cursor != null) {
                if(cursor.moveToFirst()){
                    id = cursor.getLong(0);
                }
                cursor.close();
                cursor = null;
            }

            CardUtils.info(TAG, "addSyncState id =" + id);
            values.clear();
            values.put("sync_state",
                    3);
            values.put("sync_timestamp",
                    System.currentTimeMillis());

            // An existing row only gets a new sync_state and timestamp; a new row also records
            // file name, folder, account, file uid and the card id as contact_sync_id, with
            // sync_state 1 instead of 3.
            if (id > 0) {
                getBaseContext().getContentResolver().update(uri,
                        values,
                        "_id=" + id,
                        null);
            } else {
                values.put("file_name", vcfId);
                values.put("folder", "CamCard_Profile");
                values.put("sync_account_id",
                        account.getId());
                values.put("file_uid",
                        "mycard");
                values.put("sync_timestamp",
                        System.currentTimeMillis());
                values.put("contact_sync_id", mycardId);
                values.put("sync_state",
                        1);
                getBaseContext().getContentResolver()
                        .insert(uri,
                                values);
            }

            values.clear();
            values.put("def_mycard",
                    mycardId);
            // The account row is addressed by appending aid to the accounts URI, and def_mycard
            // makes the new card its default.
            uri = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI,
                    aid);
            getBaseContext().getContentResolver().update(uri,
                    values,
                    null,
                    null);
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(this==null)
            {
                return;
            }
            mProgressDialog.dismiss();
            if(result == true)
            {
                // On success a my-card sync is requested and the bound card type is saved as
                // "digital" with a synchronous commit.
                MyCardSyncThread syncer = MyCardSyncThread
                        .newIntance(FastCreateMyCardActivity.this.getBaseContext());
                syncer.requestSync(true, true);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FastCreateMyCardActivity.this.getBaseContext());
                sp.edit().putString("extra_binded_card_type", "digital").commit();
                
                // CLEAR_TOP brings an existing CytaTiaActivity to the front, with preClickId read
                // again from this activity's intent.
                Intent intent = new Intent(FastCreateMyCardActivity.this, CytaTiaActivity.class);
                if(getIntent()!=null)
                {
                    intent.putExtra("add_my_card_exchange_preclickid", getIntent().getIntExtra("add_my_card_exchange_preclickid", -1));
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }else{
                Toast.makeText(FastCreateMyCardActivity.this, R.string.save_failed, Toast.LENGTH_LONG).show();
            }
            // The activity finishes after both success and failure.
            FastCreateMyCardActivity.this.finish();
        }
    }
    
}
