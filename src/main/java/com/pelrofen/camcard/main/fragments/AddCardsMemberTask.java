/*
 * Adds a batch of cards to one group on a background thread while a horizontal progress dialog
 * counts them. onPreExecute runs first on the UI thread: it captures the activity that
 * doInBackground later uses and shows the dialog with its max set to the number of cards. Each
 * inserted relation row publishes a 1-based count, which onProgressUpdate passes to the dialog,
 * and onPostExecute dismisses it.
 */
package com.pelrofen.camcard.main.fragments;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.provider.CardContacts;

class AddCardsMemberTask extends AsyncTask<Void, Integer, Boolean> {

    long[] cardsId;
    long gid;
    Fragment mFragment;
    FragmentActivity mActivity;
    
    ProgDialog mProgressDialog;
    
    public AddCardsMemberTask(long[] cardsId, long gid, Fragment context) {
        this.cardsId = cardsId;
        this.gid = gid;
        this.mFragment = context;
    }

    /**
     * Title and max travel in the fragment arguments rather than in fields, so onCreateDialog can
     * rebuild the dialog from them if the fragment is recreated.
     */
    void showProgress(int max, String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgDialog();
        }
        Bundle args = new Bundle();
        args.putString(ProgDialog.TITLE, msg);
        args.putInt(ProgDialog.MAX, max);
        mProgressDialog.setArguments(args);
        mProgressDialog.setTargetFragment(mFragment, 0);
        mProgressDialog.show(mFragment.getFragmentManager(), "PROGRESS");
    }
    
    void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
    
    void updateProgress(int prog) {
        if (mProgressDialog != null) {
            mProgressDialog.progress(prog);
        }
    }

    public static class ProgDialog extends DialogFragment {
        public static final String TITLE = "TITLE";
        public static final String MAX = "MAX";
        ProgressDialogCompat dialog;

        /**
         * dialog is null until onCreateDialog runs, so progress published before then is dropped.
         */
        public void progress(int prog) {
            if (dialog != null) {
                dialog.setProgress(prog);
            }
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            dialog = new ProgressDialogCompat(getActivity());
            dialog.setCancelable(false);
            // Both the dialog and its fragment are made non-cancelable, so back presses or outside
            // touches cannot close it while cards are still being added.
            setCancelable(false);
            // 水平进度条
            dialog.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
            Bundle args = getArguments();
            String title = args.getString(TITLE);
            int max = args.getInt(MAX);
            dialog.setTitle(title);
            dialog.setMax(max);
            return dialog;
        }
        
        /**
         * Plain dismiss() commits a fragment transaction, which throws once the activity has saved
         * its state. dismissAllowingStateLoss lets onPostExecute close the dialog even if the task
         * finishes while the activity is in the background.
         */
        @Override
        public void dismiss() {
            // progress 对话框清除使用允许状态丢失的方法
           dismissAllowingStateLoss();
        }
    }
    
    private void addCards2Group(long[] cardsId, long gid, ProgressCallback callback) {

        // With a null array or a gid of 0 or less, nothing is inserted or reported, and the dialog
        // shown in onPreExecute is simply dismissed in onPostExecute.
        if (cardsId != null && gid > 0) {
            ContentResolver cr = mActivity.getContentResolver();
            ContentValues values = new ContentValues();
            int p = 1;
            for (long id : cardsId) {
                values.put("contact_id", id);
                values.put("group_id", gid);
                cr.insert(CardContacts.CardRelation.CONTENT_URI, values);
                values.clear();
                CardContacts.updateContactSyncStat(mActivity, id, 3, true);
                // Post-increment reports the count of cards done: for three cards the dialog
                // receives 1, 2 and 3, ending at the max set in onPreExecute.
                callback.onProgress(p++);
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        ProgressCallback callback = new ProgressCallback() {
            
            @Override
            public void onProgress(int progress) {
                publishProgress(progress);
            }
        };
        addCards2Group(cardsId, gid, callback);
        // Returns true whatever happened; onPostExecute only passes the result on.
        return true;
    }

    interface ProgressCallback {
        public void onProgress(int progress);
    }
    
    @Override
    protected void onPostExecute(Boolean result) {

        dismissProgress();
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        // Must run before doInBackground, which reads mActivity for its content resolver.
        mActivity = mFragment.getActivity();
        showProgress(cardsId.length, mFragment.getString(R.string.loading));
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values[0]);
    }
}
