/*
 * Lets the user add, edit or delete a text note, either locally or on the server. onCreate reads
 * the local flag and the record id before calling super.onCreate, so isLocal is already set if the
 * parent's onCreate reaches the overridden methods below. A remote note takes its starting text
 * from EXTRA_NOTE_DATA instead of local storage. Save and delete defer to the parent for local
 * notes; otherwise they run an AsyncTask against the server API and finish with RESULT_OK on
 * success. For a remote save, the inherited type field chooses between updating noteId (type 0)
 * and uploading a new note to mVcf_Id.
 */
package com.pelrofen.camcard.enterprise;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cardinfo.activities.AddTextNoteActivity;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.FileItem;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.log.Logger;
import com.pelrofen.util.GAUtil;

public class CCAddTextNoteActivity extends AddTextNoteActivity {
    /**
     * Intent key that carries the existing text of a server note; initEditNoteView reads it when
     * isLocal is false.
     */
    public static final String EXTRA_NOTE_DATA = "EXTRA_NOTE_DATA";
    private static final String TAG = "CCAddTextNoteActivity";
    private static final int SERVER_SUCCESS = -10;
    private String mVcf_Id = null;
    private CCSAPI mApi = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate because isLocal is an inherited field and every override here
        // branches on it; set later, any hook reached during the parent's setup would take the
        // local path.
        Intent intent = getIntent();
        if(intent != null) {
            isLocal = intent.getBooleanExtra("EXTRA_IS_LOCAL", true);
            mVcf_Id = intent.getStringExtra("EXTRA_VCF_ID");
        }
        super.onCreate(savedInstanceState);
        mApi = MainApplication.getCCSApi();
        // The alarm-clock control is hidden in both local and remote modes.
        findViewById(R.id.note_addText_alarmClock).setVisibility(View.GONE);
        if(!isLocal) {
            Drawable bg = getResources().getDrawable(R.drawable.actionbar_background_company);
            getSupportActionBar().setBackgroundDrawable(bg);
            // The hint tells the user who can see the note: colleagues for a remote note, only the
            // user for a local one.
            EditText et = (EditText)findViewById(R.id.note_addText_editText);
            et.setHint(R.string.s_note_your_colleague_can_see);
            TextView quickNote = (TextView) findViewById(R.id.tv_quick_note);
            quickNote.setTextColor(getResources().getColor(R.color.color_blue_ccs));
        }else {
            EditText et = (EditText)findViewById(R.id.note_addText_editText);
            et.setHint(R.string.s_note_only_you_can_see);
        }
    }
    
    @Override
    protected void initEditNoteView() {
        if(isLocal) {
            super.initEditNoteView();
        }else {
            // preText is simply null if the caller sent no EXTRA_NOTE_DATA.
            preText = getIntent().getStringExtra(EXTRA_NOTE_DATA);
        }
    }
    
    @Override
    protected void save(String text) {
        GAUtil.trackEvent(this, TAG, "menu_save_text_notes", "", 0L);
        Logger.print(5231);
        if(isLocal) {
            super.save(text);
        }else {
            // save to web
            if(CardUtils.isConnectOk(CCAddTextNoteActivity.this)){
                // The text travels as the task's single parameter and is read back as params[0].
                new uploadNoteTask().execute(text);
            } else {
                Toast.makeText(this, R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    @Override
    protected void deleteNote() {
        if(isLocal) {
            super.deleteNote();
        }else {
            // The inherited noteId identifies the server note and is boxed as the task's single
            // Long parameter.
            new DeleteNoteTask().execute(noteId);
        }
    }
    
    private class DeleteNoteTask extends AsyncTask<Long, Integer, Integer> {
        ProgressDialogCompat dialog = null;
        @Override
        protected void onPreExecute() {
            if(dialog == null){
                dialog = new ProgressDialogCompat(CCAddTextNoteActivity.this);
                dialog.setCancelable(false);
                dialog.setMessage(getString(R.string.remove_ing));
            }
            dialog.show();
        }
        @Override
        protected Integer doInBackground(Long... params) {
            // Stays SERVER_SUCCESS unless deleteNote throws, in which case the exception's code
            // replaces it.
            int result = SERVER_SUCCESS;
            try {
                MainApplication.getCCSApi().deleteNote(params[0], null);
            } catch (BaseException e) {
                e.printStackTrace();
                result = e.code;
            }
           return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(dialog != null) {
                dialog.dismiss();
            }
            // Success shows a deleted toast and finishes with RESULT_OK and no data; 109 shows
            // no-permission, and any other code shows delete-failed, leaving the screen open.
            if (result == SERVER_SUCCESS) {
                Toast.makeText(CCAddTextNoteActivity.this, R.string.msg_note_delete, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            } else if (result == 109) {
                Toast.makeText(CCAddTextNoteActivity.this,
                        R.string.s_no_permission, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CCAddTextNoteActivity.this,
                        R.string.s_note_delete_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    private class uploadNoteTask extends AsyncTask<String, Integer, Integer> {
        private ProgressDialogCompat dialog = null;
        /**
         * Kept on the task object so that onPostExecute, running later on the UI thread, can hand
         * the saved text back to the caller.
         */
        private String mText = "";
        @Override
        protected void onPreExecute() {
            // Show progress dialog
            if(dialog == null) {
                dialog = new ProgressDialogCompat(CCAddTextNoteActivity.this);
            }
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            int result = SERVER_SUCCESS;
            mText = params[0];
            FileItem[] items = new FileItem[1];
            try {
                items[0] = new FileItem("TEXT", System.currentTimeMillis(), mText, false);
                // Type 0 edits the existing note identified by noteId with the single item; any
                // other type adds a new note to record mVcf_Id as a one-element array.
                if(type == 0) {
                    // update note to server
                    mApi.updateNote(items[0], noteId);
                }else {
                    // add note to server
                    mApi.uploadNote(items, mVcf_Id);
                }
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
                // On success the saved text goes back under EXTRA_DATA together with RESULT_OK.
                Intent intent = new Intent();
                intent.putExtra("EXTRA_DATA", mText);
                setResult(RESULT_OK, intent);
                finish();
            } else if (result == 109) {
                Toast.makeText(CCAddTextNoteActivity.this,
                        R.string.s_no_permission, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CCAddTextNoteActivity.this,
                        R.string.s_note_add_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
