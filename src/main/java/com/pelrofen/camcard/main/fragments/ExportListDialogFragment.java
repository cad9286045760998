/*
 * Offers a three-choice export menu for the card ids passed in the arguments under CARDS. Choosing
 * vCard or Excel builds a file path from Const.CARD_FOLDER, a date-based name and the matching
 * extension, then hands the choice, the path and the ids to the UpdateListener to confirm; no file
 * is written in this class. Choosing phone contacts opens an AccountSelectedDialog with one
 * account preselected, and on OK runs SaveContactsToSysTask, which copies each card into the
 * system contacts on a background thread while a horizontal progress dialog counts them.
 * setUpdateListener must be called before the user picks an item, or the file exports and the
 * post-save refresh are skipped.
 */
package com.pelrofen.camcard.main.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.entity.AccountData;
import com.pelrofen.log.Logger;
import com.pelrofen.util.ContactManager;
import com.pelrofen.util.GAUtil;
import com.pelrofen.view.AccountSelectedDialog;

import java.util.ArrayList;
import java.util.List;

    public class ExportListDialogFragment extends DialogFragment {

        /**
         * These values must match the order of the items array built in onCreateDialog, because
         * the click index is compared with them directly; reordering the array alone would send a
         * tap to the wrong export.
         */
        final int EXPORT_AS_VCF = 0;
        final int EXPORT_AS_XLS = 1;
        final int EXPORT_AS_CONTACTS = 2;
        private UpdateListener mListener;
        public void setUpdateListener(UpdateListener l) {
            this.mListener = l;
        }

        private Context mContext = null;
        public static final String CARDS = "cards";
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mContext = getActivity();
            // The caller must put an ArrayList<Long> under CARDS; a missing arguments bundle
            // throws here, and this same list is later passed unchanged to the listener or to the
            // export task.
            final ArrayList<Long> cards = (ArrayList<Long>) this.getArguments().getSerializable(CARDS);
            String[] items = new String[]{
                    getString(R.string.export_as_vcf),
                    getString(R.string.export_as_xls),
                    getString(R.string.export_to_contacts)
            };
            DialogHelper dialog = new DialogHelper.Builder(mContext)
                    .setTitle(R.string.select_export_format)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if(which == EXPORT_AS_CONTACTS){
                                GAUtil
                                        .trackEvent(mContext, "ExportListDialogFragment",
                                                "multiple_export",
                                                "export_to_phone_contacts", 0);
                                Logger.print(5052);
                                exportToPhoneBook(cards);
                            }else{
                                // Both file formats share this base path and the switch only
                                // appends the extension, so which 0 gives a path ending in '.vcf'
                                // and which 1 a path ending in '.xls'.
                                StringBuffer fn = new StringBuffer(Const.CARD_FOLDER + CardUtils.getDateAsName());
                                switch (which) {
                                    case EXPORT_AS_VCF:
                                        GAUtil
                                                .trackEvent(mContext, "ExportListDialogFragment",
                                                        "multiple_export",
                                                        "export_as_vCard", 0);
                                        Logger.print(5053);
                                        fn.append(".vcf");
                                        break;
                                    case EXPORT_AS_XLS:
                                        GAUtil
                                                .trackEvent(mContext, "ExportListDialogFragment",
                                                        "multiple_export",
                                                        "export_as_excel", 0);
                                        Logger.print(5054);
                                        fn.append(".xls");
                                        break;
                                }
                                // Without a listener the tap only records the event; the file
                                // export itself happens only through showExportConfirm.
                                if (mListener != null) {
                                    mListener.showExportConfirm(which, fn.toString(),cards);
                                }
                            }
                        }
                    }).create();
            return dialog;
        }


       /**
        * Loads the accounts and, when any exist, makes sure at least one is checked, so the
        * account dialog never opens with nothing selected; with no accounts the empty list is
        * passed through as is.
        */
       void exportToPhoneBook(ArrayList<Long> cards){

           final ArrayList<AccountData> tmpList = AccountSelectedDialog.getAccountsInfo(mContext.getApplicationContext(), true, false);
           if (tmpList.size() > 0) {
               boolean bNoChced = true;
               for(AccountData item : tmpList){
                   if(item.isAccountChecked()){
                       bNoChced = false;
                       break;
                   }
               }
               // Falls back to the first account when none came back marked as checked.
               if(bNoChced)
                    tmpList.get(0).setAccountCheck(true);
           }

           final AccountSelectedDialog dialog = AccountSelectedDialog.newInstance(true, false,
                   tmpList, true, false, null, false);
           dialog.setOnChooseClickListener(new AccountSelectedDialog.OnChooseClickListener() {
               @Override
               public void onOkBtnClick(List<AccountData> accounts, boolean selGroup) {
                   // updateCards runs at once when a listener is set, before the background
                   // export finishes.
                   new SaveContactsToSysTask(mContext, cards.size()).execute(accounts,cards);
                   // The account dialog closes as soon as the task starts; from then on progress
                   // is shown by the task's own dialog.
                   dialog.dismiss();
                   if (mListener != null) {
                       mListener.updateCards();
                   }

               }

               @Override
               public void onCancelBtnClick() {
                   dialog.dismiss();
               }

               @Override
               public void onChildItemClick() {

               }
           });
           // Uses the activity's support fragment manager, so getActivity() must still return the
           // host when the item is tapped.
           dialog.show(getActivity().getSupportFragmentManager(),"export");

        }

        /**
         * Expects params[0] to be the chosen accounts and params[1] the card ids, in the order
         * passed to execute(accounts, cards); size sets the progress maximum and should equal the
         * number of ids.
         */
        private class SaveContactsToSysTask extends AsyncTask<Object, Integer, Boolean> {
            ProgressDialogCompat mProgressDialog;
            boolean mCancelProgressDialog = false;
            int size = 0 ;
            Context context;
            public SaveContactsToSysTask(Context context, int count ) {
                this.context = context;
                this.size = count;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressDialog = new ProgressDialogCompat(context);
                mProgressDialog.setTitle(context.getString(R.string.exporting));
                // horizontal progress bar
                mProgressDialog.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
                mProgressDialog.setMax(size);
                // Not cancelable, so the user cannot close the progress dialog before every card
                // is processed.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                mProgressDialog.setProgress(0);

            }

            @Override
            protected Boolean doInBackground(Object... params) {
                List<AccountData> accounts = (List<AccountData>) params[0];
                List<Long> cards = (List<Long>) params[1];
                if(cards != null && cards.size() > 0) {
                    // Progress is the count of finished cards: after the 3rd of 5 ids the bar
                    // reads 3 of 5.
                    for (int i = 0 ; i<cards.size(); i++) {
                        long card_id = cards.get(i);
                        saveToSystemContact(accounts, card_id);
                        mProgressDialog.setProgress(i+1);
                    }
                }
                // Returns true even for a null or empty list, in which case nothing is saved and
                // the dialog closes at once.
                return true;
            }
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                mProgressDialog.dismiss();
                if (isAdded()) //maybe user have quit the fragment
                    dismiss();
            }

            private void saveToSystemContact(List<AccountData> accountDatas, long card_id) {
                // A new ContactManager is made for each card, and every card receives the same
                // account list.
                ContactManager contactManager = new ContactManager(context);
                contactManager.replaceCamCardContact2SystemContact(card_id, accountDatas);
            }
        }

    }
