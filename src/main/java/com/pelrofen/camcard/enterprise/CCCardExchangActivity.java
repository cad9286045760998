/*
 * Shows how complete the user's own card is and offers ways to fill in what is missing. While an
 * own card exists, onStart starts or restarts a cursor loader over the card's name, title, email
 * and phone rows, and onStop destroys it, so the card is read again each time the screen returns.
 * updateUI scores five fields and either hides the completion panel or fills in its bar and text.
 * Tapping the panel opens a two-item chooser: recapture the card, with the system camera or the
 * in-app recogniser, or edit it by hand. The system-camera file path is kept in the saved state so
 * onActivityResult can still open it after recreation.
 */
package com.pelrofen.camcard.enterprise;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.files.FileUriHelper;
import app.res.DialogHelper;
import com.pelrofen.camcard.CameraUtil;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cytatia.activitys.CytaTiaActivity;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.util.GetCardImageUtil;

import java.io.File;
import java.text.NumberFormat;

public class CCCardExchangActivity extends CytaTiaActivity {
    private static final int CARD_LOADER_CALLBACK = 1;
    /**
     * Request code that onActivityResult checks to recognise a return from the system camera.
     */
    private static final int REQ_CAPTURE_MY_CARD_IMAGE = 3024;
    private LoaderManager.LoaderCallbacks<Cursor> mCardLoaderCallBack = null;
    private View completeLayout = null;
    /**
     * Target file for the system camera; it is saved in onSaveInstanceState so the path is still
     * known if the activity is recreated while the camera app is in front.
     */
    private String mCaptureFilePath = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            mCaptureFilePath = savedInstanceState.getString("capture_file_path");
        }
        completeLayout = findViewById(R.id.container_complete);
        completeLayout.setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("capture_file_path", mCaptureFilePath);
    }
    
    @Override
    public void realOnClick() {
        super.realOnClick();
        // The parent's click handling runs first; only a click recorded as the completion panel
        // opens the chooser here.
        if(preClickId == R.id.container_complete) {
            go2CompleteMyCard();
        }
    }
    private void go2CompleteMyCard() {
        String[] items = new String[2];
        items[0] = getString(R.string.c_pick_mycard);
        items[1] = getString(R.string.s_complete_mycard_by_hand);
        new DialogHelper.Builder(this)
                .setTitle(R.string.c_title_improveinfo)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the pick-my-card item, which recaptures the card, and index 1
                        // is the edit-by-hand item, matching the order of the items array.
                        if(which == 0) {
                            reCaptureCard();
                        }else if(which == 1) {
                            go2EditActivity();
                        }
                    }
                }).create().show();
    }
    
    private void reCaptureCard() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference defaults to false, so the in-app recogniser is used unless the
        // system-camera setting is turned on.
        if(sp.getBoolean("setting_use_system_camera", false)) {
            File cacheFileDir = new File(Const.DIR_TMP);
            CCEUtils.deleteFiles(cacheFileDir);
            // The file name comes from the current date, giving the capture a fresh JPEG path
            // inside the temp directory.
            mCaptureFilePath = Const.DIR_TMP + "/" + CardUtils.getDateAsName() + ".jpg";
            go2SystemCameraApp(this, mCaptureFilePath, REQ_CAPTURE_MY_CARD_IMAGE);
        }else {
            Intent intent = new Intent();
            intent.putExtra("add_my_card", true);
            // check if crop my card image
            intent.putExtra("EXTRA_MY_CARD_IS_CROP", true);
            // The extras mark the capture as the user's own card and ask for the image to be
            // cropped; -1 is passed to recognizeImage as-is.
            CameraUtil.recognizeImage(this, -1, intent, false);
        }
    }
    
    public void go2SystemCameraApp(Context context, String filePath, int requestCode) {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT tells the camera app to write the image to the Uri built for filePath,
            // which is the path onActivityResult falls back on.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUriHelper.getSafeUri(context, new File(filePath)));
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
        	e.printStackTrace();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the system camera is handled here; every other result is
        // left to the parent.
        if(resultCode == Activity.RESULT_OK && requestCode == REQ_CAPTURE_MY_CARD_IMAGE) {
            Uri uri = null;
            if(data != null) {
                uri = data.getData();
            }
            // A Uri in the result is used when present; otherwise, including when data is null,
            // the image is opened from mCaptureFilePath.
            if(uri != null) {
                GetCardImageUtil.go2ViewImage(this, uri, true);
            }else {
                GetCardImageUtil.go2ViewImage(this, mCaptureFilePath, true);
            }
        }
    }
    
    private void go2EditActivity() {
        Intent intent = new Intent(this, CCEditContactActivity.class);
        // Opens the editor on the default own card; the value 6 and the add_my_card flag are
        // passed to the editor as-is.
        intent.putExtra("edit_contact_from", 6);
        intent.putExtra("contact_id", CardUtils.getDefaultMyCardId(CCCardExchangActivity.this));
        intent.putExtra("add_my_card", true);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A negative default card id means no own card exists: step is set to 1 and no loader
        // starts, so the completion panel is not updated.
        if(CardUtils.getDefaultMyCardId(this) < 0) {
            step = 1;
        }else {
            // The first start creates the callbacks and initialises the loader; later starts
            // restart it, because onStop destroyed it.
            if(mCardLoaderCallBack == null) {
                mCardLoaderCallBack = new LoaderManager.LoaderCallbacks<Cursor>() {
                    @Override
                    public Loader<Cursor> onCreateLoader(int arg, Bundle arg1) {
                        // The card id is looked up again on every load, so the query follows the
                        // current default card.
                        Uri contentUri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON,CardUtils.getDefaultMyCardId(CCCardExchangActivity.this));
                        // Keeps only the four row kinds that updateUI reads; "is_primary DESC"
                        // puts primary rows first.
                        String selection = "content_mimetype IN (1,4,5,2)";//人名，职务，EMAIL, 电话
                        CursorLoader loader = new CursorLoader(CCCardExchangActivity.this,
                                contentUri, null, selection, null, "is_primary DESC");
                        return loader;
                    }

                    @Override
                    public void onLoadFinished(Loader<Cursor> arg0, Cursor c) {
                        updateUI(c);
                    }

                    @Override
                    public void onLoaderReset(Loader<Cursor> arg0) { }
                };
                getSupportLoaderManager().initLoader(CARD_LOADER_CALLBACK, null, mCardLoaderCallBack);
            }else {
                getSupportLoaderManager().restartLoader(CARD_LOADER_CALLBACK, null, mCardLoaderCallBack);
            }
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        getSupportLoaderManager().destroyLoader(CARD_LOADER_CALLBACK);
    }
    /**
     * Walks the rows once to set five has-flags, then scores them from 0 to 5 and builds a
     * comma-separated list of the missing fields. Example: a name, a phone of type 2, no email,
     * and a single title row holding only a company give a score of 3, a missing list of email and
     * job title, and a 60% label.
     */
    private void updateUI(Cursor c) {
        // 名字，手机号码，邮箱，公司，职务
        boolean hasName = false, hasPhone = false, hasEmail = false, hasCompany = false, hasJobtitle = false;
        if (c != null) {
            final int typeColumn = c.getColumnIndex("content_mimetype");
            final int valueColumn = c.getColumnIndex("data1");
            final int idColumn = c.getColumnIndex("_id");
            boolean done = false;
            String company = null;
            String jobTitle = null;
            while (c.moveToNext()) {
                int mimeType = c.getInt(typeColumn);
                String value = c.getString(valueColumn);
                c.getLong(idColumn);
                if (mimeType == 1) {
                    if (!TextUtils.isEmpty(value)) {
                        hasName = true;
                    }
                }else if(mimeType == 4) {
                    boolean isPrimary = c.getInt(c.getColumnIndex("is_primary")) > 0;
                    // Company and title are taken as a pair from one row. The first row with a
                    // company, while no title is held yet, sets the pair.
                    if(TextUtils.isEmpty(company) && !TextUtils.isEmpty(c.getString(c.getColumnIndex("data6"))) && TextUtils.isEmpty(jobTitle)) {
                        company = c.getString(c.getColumnIndex("data6"));
                        jobTitle = c.getString(c.getColumnIndex("data4"));
                    }
                    // A row with a title, while none is held yet, replaces the pair with its own
                    // company, even an empty one. For example, rows (company A, no title) then (no
                    // company, title B) end with title B and no company.
                    if(TextUtils.isEmpty(jobTitle) && !TextUtils.isEmpty(c.getString(c.getColumnIndex("data4")))) {
                        jobTitle = c.getString(c.getColumnIndex("data4"));
                        company = c.getString(c.getColumnIndex("data6"));
                    }
                    // A row with both a company and a title always overrides whatever pair was
                    // held before.
                    if(!TextUtils.isEmpty(c.getString(c.getColumnIndex("data6")))
                            && !TextUtils.isEmpty(c.getString(c.getColumnIndex("data4")))) {
                        company = c.getString(c.getColumnIndex("data6"));
                        jobTitle = c.getString(c.getColumnIndex("data4"));
                    }
                    if(isPrimary) {
                        done = true;
                    }
                    if(!TextUtils.isEmpty(jobTitle) && !TextUtils.isEmpty(company) && !done) {
                        done = true;
                    }
                    // The flags are recomputed after each title row, so they reflect whichever
                    // pair survives the last such row.
                    if(!TextUtils.isEmpty(jobTitle)) {
                        hasJobtitle = true;
                    }else {
                        hasJobtitle = false;
                    }
                    if(!TextUtils.isEmpty(company)) {
                        hasCompany = true;
                    }else {
                        hasCompany = false;
                    }
                }else if(mimeType == 5) {
                    // Only one non-empty email is needed; later email rows are skipped.
                    if(!hasEmail) {
                        if (!TextUtils.isEmpty(value)) {
                            hasEmail = true;
                        }
                    }
                }else if (mimeType == 2) {
                    if(!hasPhone) {
                        if (!TextUtils.isEmpty(value)) {
                            int type = c.getInt(c.getColumnIndex("data2"));
                            // A phone row counts only when its data2 type is 2 or 17; other types
                            // leave hasPhone false.
                            if(type == 2 || type == 17) {
                                hasPhone = true;
                            }
                        }
                    }
                }
            }
        }
        // refresh complete info ,start
        int score = 0;
        // Each missing field appends its localized label, with a comma before every label after
        // the first.
        StringBuilder sb = new StringBuilder();
        if(hasName) {
            score += 1;
        }else {
            sb.append(getString(R.string.name));
        }
        if(hasPhone) {
            score += 1;
        }else {
            if(sb.length() > 0) {
                sb.append(",");
            }
            sb.append(getString(R.string.mobile));
        }
        if(hasEmail) {
            score += 1;
        }else {
            if(sb.length() > 0) {
                sb.append(",");
            }
            sb.append(getString(R.string.email));
        }
        if(hasJobtitle) {
            score += 1;
        }else {
            if(sb.length() > 0) {
                sb.append(",");
            }
            sb.append(getString(R.string.jobtitle));
        }
        if(hasCompany) {
            score += 1;
        }else {
            if(sb.length() > 0) {
                sb.append(",");
            }
            sb.append(getString(R.string.company));
        }
        // Only a full score of 5 hides the panel; otherwise the progress bar is given the raw
        // score.
        if(score == 5) {
            completeLayout.setVisibility(View.GONE);
        }else {
            completeLayout.setVisibility(View.VISIBLE);
            ((ProgressBar)findViewById(R.id.pg_mycard_complete)).setProgress(score);
            
            // The percent is score divided by five; for example, 4 gives 0.8, which the locale's
            // percent format shows as 80%. The second call leaves at most two fraction digits.
            float percent = (float)score / 5;
            NumberFormat format = NumberFormat.getPercentInstance();
            format.setMaximumFractionDigits(3);
            format.setMaximumFractionDigits(2);
            String strPercent = getString(R.string.s_mycard_complete, format.format(percent));
            
            // The label reads as the completion percentage followed by the list of missing fields.
            StringBuilder mycardLackInfo = new StringBuilder();
            mycardLackInfo.append(strPercent);
            mycardLackInfo.append(getString(R.string.s_mycard_lack, sb.toString()));
            
            TextView percentInfo = (TextView)findViewById(R.id.tv_lable_complete);
            percentInfo.setText(mycardLackInfo.toString());
        }
        // complete end
    }
}
