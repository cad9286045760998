/*
 * Asks the user to confirm deleting the card ids passed under CARDS, then deletes them on a
 * background AsyncTask while a ProgDialog shows a horizontal bar counting through the cards. The
 * confirm dialog's positive button does not dismiss it, so it stays open until onPostExecute
 * closes it together with the progress dialog and calls the UpdateListener. In the background a
 * sync-state update operation is first built for each card. Then each card's data, messages, notes
 * and local image files are removed in turn, and finally the collected operations are applied in
 * one batch and a sync is requested.
 */
package com.pelrofen.camcard.main.fragments;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.TextUtils;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cardupdate.CardUpdateUtil;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log.Logger;
import com.pelrofen.tsapp.sync.SyncUtil;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.MessageUtil;
import com.pelrofen.util.NoteUtil;

import java.io.File;
import java.util.ArrayList;

public class DeleteConfirmDialogFragment extends DialogFragment {
    /**
     * Argument key for the ArrayList<Long> of card ids; DeleteTask removes entries from that list
     * as it deletes, leaving it empty on success.
     */
    public static final String CARDS = "cards";
    private static final String TAG = "DeleteConfirmDialogFragment";
    /**
     * Called after the task finishes, whether or not the deletion succeeded.
     */
    private UpdateListener mListener;
    
    public void setUpdateListener(UpdateListener listener){
        this.mListener = listener;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        @SuppressWarnings("unchecked")
        final ArrayList<Long> cards = (ArrayList<Long>) getArguments().getSerializable(CARDS);
        return new DialogHelper.Builder(getActivity())
          .setTitle(R.string.confirm_delete_title)
          .setMessage(getString(R.string.confirm_delete_message))
          .setButtonDismiss(DialogInterface.BUTTON_POSITIVE,false)
          .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                GAUtil.trackEvent(getActivity(), "DeleteConfirmDialogFragment", "multiple_delete_cards", "", 0);
                Logger.print(5051);
                deleteCards(cards,dialog);
            }
        }).setNegativeButton(R.string.alert_dialog_no, null).create();
    }
    ProgDialog mProgressDialog;
    void deleteCards(ArrayList<Long> cards,DialogInterface dialog){
        new DeleteTask(cards,getActivity(),dialog).execute();
    }
    /**
     * Returns true when every step completes and false when any step throws; onPostExecute does
     * not branch on this result.
     */
    class DeleteTask extends AsyncTask<Void, Integer, Boolean>{
        private ArrayList<Long> cards;
        private Context mContext;
        DialogInterface dialog;
        public DeleteTask(ArrayList<Long> cards, Context context,DialogInterface dialog){
            this.cards = cards;
            this.mContext = context;
            this.dialog = dialog;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Any exception from dismissing the confirm dialog is swallowed, so the progress
            // dialog is still closed and the listener still notified.
            try{
                this.dialog.dismiss();
            }catch(Exception e) {
            }
            dismissProgress();
            if(mListener!=null){
                mListener.updateCards();
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The bar's maximum is the number of cards, read here before doInBackground starts
            // removing them from the list.
            showProgress(cards.size(), getString(R.string.remove_ing));
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            updateProgress(values[0]);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The count is captured up front because the second loop removes from cards, so
            // cards.size() shrinks as it runs.
            int cardSize = cards.size();
            ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>(cardSize);
            for(int i =0;i <cards.size();i++){
                long cardId = cards.get(i);
                ContentProviderOperation ope = CardContacts.getUpdateContactSyncStatOpe(mContext, cardId, 2, true);
                // Cards for which no operation is returned are simply left out of the batch.
                if(ope!=null){
                    cpos.add(ope);
                }
            }
            
            
            CardUtils.debug(TAG,"delete " + cardSize + " cards!");
            try{
                ContentResolver cr=mContext.getContentResolver();
                // Always takes index 0 and then removes it, so the count comes from cardSize; with
                // 3 cards, progress 1, 2 and 3 is published before each card is deleted.
                for (int i = 0; i < cardSize; i++) {
                    this.publishProgress(i + 1);
                    long firstCardId = cards.get(0);
                    cards.remove(0);
                    CardUpdateUtil.deleteCardById(mContext, firstCardId);
                    MessageUtil.deleteMessageByCardId(mContext, firstCardId);
                    // 删除相关的note
                    NoteUtil.deleteNote(mContext, firstCardId);
                    // 删除本地图片
                    SyncUtil.ImageSyncOperation async = new SyncUtil.ImageSyncOperation(mContext);
                    
                    Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, firstCardId);
                    Cursor cursor = cr
                            .query(uri, new String[] {
                                    "data2", "contact_id"}, "content_mimetype=12 OR content_mimetype=13", null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String image_url = cursor.getString(0);
                            if (!TextUtils.isEmpty(image_url)) {
                                File file=new File(image_url);
                                String parseFileName = CardUtils.parseFileName(image_url);
                                async.deleteFileLocal(parseFileName);
                            }
                        }
                        cursor.close();
                    }
                }
                // The batch runs only after every card has been deleted; an exception in any
                // earlier step skips both the batch and the sync request and returns false.
                cr.applyBatch(CardContacts.AUTHORITY, cpos);
                CardContacts.requestSync(mContext);
                this.publishProgress(cardSize);
            } catch (Exception e1){
                CardUtils.error(TAG, "delete cards fail,error msg:" + e1.getMessage(), e1);
                return false;
            }
            return true;
        }
    }
    
    /**
     * One ProgDialog instance is reused, with its title, maximum and target fragment set again
     * before each show.
     */
    void showProgress(int max,String title){
        if (mProgressDialog == null) {
            mProgressDialog=new ProgDialog();
        }
        Bundle b=new Bundle();
        b.putString(ProgDialog.TITLE, title);
        b.putInt(ProgDialog.MAX, max);
        mProgressDialog.setArguments(b);
        mProgressDialog.setTargetFragment(this, 0);
        mProgressDialog.show(getFragmentManager(), "PROGRESS");
    }
    void dismissProgress() {
        if(mProgressDialog!=null){
            mProgressDialog.dismiss();
        }
    }
    /**
     * Does nothing until showProgress has created the dialog.
     */
    void updateProgress(int value){
        if(mProgressDialog!=null){
            mProgressDialog.progress(value);
        }
    }
    
    /**
     * Neither the dialog nor the fragment can be cancelled, so back presses and outside touches
     * cannot close it while deletion runs.
     */
    public static class ProgDialog extends DialogFragment{
        public static final String TITLE = "TITLE";
        public static final String MAX = "MAX";
        ProgressDialogCompat dialog;
        /**
         * Progress set before onCreateDialog has built the ProgressDialogCompat is dropped.
         */
        public void progress(int value) {
            if (dialog != null) {
                dialog.setProgress(value);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            dialog=new ProgressDialogCompat(getActivity());
            dialog.setCancelable(false);
            setCancelable(false);
            // horizontal progress bar
            dialog.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
            Bundle b = getArguments();
            String title = b.getString(TITLE);
            int max = b.getInt(MAX);
            dialog.setTitle(title);
            dialog.setMax(max);
            return dialog;
        }
        @Override
        public void dismiss() {
            dismissAllowingStateLoss();
        }
    }
}
