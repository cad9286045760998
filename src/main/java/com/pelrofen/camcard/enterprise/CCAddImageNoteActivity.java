/*
 * Lets the user attach an image note either to local storage or to a record on the server.
 * onCreate reads the local flag and the target record id from the intent, then points the
 * inherited image folders at the note directories. When the note is local, save defers to the
 * parent. Otherwise, if a connection is available, save starts an AsyncTask that uploads the
 * stored image and deletes the local copy and its thumbnail. On success the task finishes the
 * screen with RESULT_OK; on failure the error code it returns picks the toast shown.
 */
package com.pelrofen.camcard.enterprise;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cardinfo.activities.AddImageNoteActivity;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.FileItem;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.log.Logger;
import com.pelrofen.util.GAUtil;

import java.io.File;

public class CCAddImageNoteActivity extends AddImageNoteActivity {
    private static final String TAG = "CCAddImageNoteActivity";
    /**
     * Value the upload task returns when uploadNote completes without throwing; a caught
     * BaseException replaces it with that exception's code.
     */
    private static final int SERVER_SUCCESS = -10;
    /**
     * Defaults to true, so a missing intent or a missing extra keeps the parent's local save
     * behaviour.
     */
    private boolean isLocal = true;
    private String mVcf_Id = null;
    private CCSAPI mApi = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = MainApplication.getCCSApi();
        Intent intent = getIntent();
        if(intent != null) {
            isLocal = intent.getBooleanExtra("EXTRA_IS_LOCAL", true);
            mVcf_Id = intent.getStringExtra("EXTRA_VCF_ID");
        }
        // These inherited folder fields are also what the upload task uses to build the paths it
        // uploads and then deletes.
        IMAGEFOLDER = Const.DIR_NOTE_IMAGE;
        IMAGE_THUMBFOLDER = Const.DIR_NOTE_IMAGE_THUMB;
        // Remote notes get the company action bar background; local notes keep the inherited
        // style.
        if(!isLocal) {
            Drawable bg = getResources().getDrawable(R.drawable.actionbar_background_company);
            getSupportActionBar().setBackgroundDrawable(bg);
        }
    }
    
    @Override
    protected void save() {
        GAUtil.trackEvent(this, TAG, "menu_save_image_notes", "", 0L);
        Logger.print(5232);
        if(isLocal) {
            super.save();
        }else {
            // save to web
            if(CardUtils.isConnectOk(this)) {
                new uploadNoteTask().execute();
            }else {
                Toast.makeText(this, R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    private class uploadNoteTask extends AsyncTask<String, Integer, Integer> {
        private ProgressDialogCompat dialog = null;
        @Override
        protected void onPreExecute() {
            // Show progress dialog
            if(dialog == null) {
                dialog = new ProgressDialogCompat(CCAddImageNoteActivity.this);
            }
            // Non-cancelable, so the dialog stays up until onPostExecute dismisses it and decides
            // whether to finish.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            int result = SERVER_SUCCESS;
            FileItem[] items = new FileItem[1];
            try {
                // Upload note to server
                items[0] = new FileItem("JPG", System.currentTimeMillis(), IMAGEFOLDER + imageName, true);
                mApi.uploadNote(items, mVcf_Id);
                // At last delete temp image
                File imagefile = new File(IMAGEFOLDER + imageName); 
                // The deletes run only after uploadNote returns; if it throws, the catch skips
                // them and the image stays on disk.
                imagefile.delete();
                imagefile = new File(IMAGE_THUMBFOLDER + imageName);
                imagefile.delete();
            }catch (BaseException e) {
                e.printStackTrace();
                result = e.code;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Dismiss progress dialog
            if(dialog != null) {
                dialog.dismiss();
            }
            // Check error info and show toast
            if (result == SERVER_SUCCESS) {
                setResult(RESULT_OK);
                finish();
            } else if (result == 109) {
                Toast.makeText(CCAddImageNoteActivity.this,
                        R.string.s_no_permission, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CCAddImageNoteActivity.this,
                        R.string.s_note_add_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
