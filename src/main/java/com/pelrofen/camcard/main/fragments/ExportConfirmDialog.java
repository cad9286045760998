/*
 * Asks the user to confirm exporting a list of card ids to a file path, then writes the cards on
 * an AsyncTask either as concatenated vCards or as an Excel sheet with one row per card. The path,
 * export type and card ids arrive in the fragment arguments, and the positive button hands them to
 * doExport, which starts ExportTask. ExportTask opens a ProgDialog sized to the card count,
 * reports progress from the background writer through ProgressCallback and publishProgress, and on
 * finishing dismisses the progress dialog, requests a media scan on success and notifies the
 * UpdateListener. The progress dialog lives in mProgressDialog on this fragment and is reused
 * across exports.
 */
package com.pelrofen.camcard.main.fragments;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.TextUtils;
import android.widget.Toast;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.util.VCFUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class ExportConfirmDialog extends DialogFragment {
    /**
     * Argument keys; callers must put all three into the bundle given to setArguments before the
     * dialog is shown.
     */
    public static final String PATH = "path";
    public static final String TYPE = "type";
    public static final String CARDS = "cards";
    
    /**
     * Values compared with the TYPE argument; any other type value makes the task return false
     * without writing anything.
     */
    final int EXPORT_AS_VCF = 0;
    final int EXPORT_AS_XLS = 1;
    /**
     * Created lazily by showProgress; until then dismissProgress and updateProgress do nothing
     * because of their null checks.
     */
    ProgDialog mProgressDialog;

    /**
     * Called after every export finishes, whether it succeeded or failed, if a listener has been
     * set.
     */
    private UpdateListener mListener;
    public ExportConfirmDialog() {
    }

    public void setUpdateListener(UpdateListener listener) {
        mListener = listener;
    }
    
    /**
     * getArguments() must not be null here, otherwise the first args.getString call throws a
     * NullPointerException.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        

        Bundle args = getArguments();
        
        final String path = args.getString(PATH);
        final int type = args.getInt(TYPE);
        // Unchecked cast of the serialized id list; if the key is missing, cards is null and both
        // export methods return false straight away.
        final ArrayList<Long> cards = (ArrayList<Long>)args.getSerializable(CARDS);
        
        // The path is wrapped in double quotes before being formatted into the confirmation
        // message.
        String msg = getString(R.string.export_to_sdcard, "\"" + path + "\"");;

        return new DialogHelper.Builder(getActivity())
        .setTitle(R.string.export_confirm)
        .setMessage(msg)
        .setNegativeButton(R.string.cancle_button, null)
        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            // The final locals captured above are read here, so the export uses the arguments as
            // they were when the dialog was created.
            public void onClick(DialogInterface dialog, int whichButton) {
                doExport(type, path, cards);
            }
        })
        .create();
    }
    
    void doExport(int type, String path, ArrayList<Long> cards) {
        // The activity is passed as the Context, and the task keeps it for resources, the content
        // resolver and toasts until it finishes.
        new ExportTask(type, path, cards, getActivity()).execute();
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
    
    /**
     * Builds a fresh argument bundle on each call, so a reused ProgDialog picks up the new title
     * and maximum when it creates its dialog.
     */
    void showProgress(int max, String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgDialog();
        }
        
        Bundle b = new Bundle();
        b.putString(ProgDialog.TITLE, msg);
        b.putInt(ProgDialog.MAX, max);
        
        mProgressDialog.setArguments(b);
        // The target fragment links the progress dialog back to this fragment.
        mProgressDialog.setTargetFragment(this, 0);
        // Shown under the tag "PROGRESS" in this fragment's fragment manager.
        mProgressDialog.show(getFragmentManager(), "PROGRESS");
    }
    
    /**
     * Progress values are card indexes, and the Boolean result tells whether the file was fully
     * written.
     */
    class ExportTask extends AsyncTask<Void, Integer, Boolean> {
        int type;
        String path;
        ArrayList<Long> cards;
        
        private Context mContext;
        public ExportTask(int type, String path, ArrayList<Long> cards, Context context) {
            this.type = type;
            this.path = path;
            this.cards = cards;
            this.mContext = context;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // Bridges the writers' callbacks to publishProgress, so onProgressUpdate then moves
            // the bar on the UI thread even though the writers run in the background.
            ProgressCallback cb = new ProgressCallback() {
                
                @Override
                public void onProgress(int prog) {
                    publishProgress(prog);
                }
            };
            
            if (type == EXPORT_AS_VCF) {
                return exportAsVCard(cards, path, cb, mContext);
            } else if (type == EXPORT_AS_XLS) {
                return exportAsExcel(cards, path, cb, mContext);
                
            }
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            dismissProgress();
            // A failed XLS export shows a toast, while a failed vCard export shows nothing to the
            // user.
            if (!result) {
                if (type == EXPORT_AS_XLS) {
                    Toast.makeText(mContext, R.string.unsupported_enoding, Toast.LENGTH_LONG).show();
                }
            } else {
                try {
                    // Asks for the exported file to be scanned so it becomes
                    // visible. Any exception is caught and printed, so a written file still counts
                    // as a successful export.
                    MediaScannerConnection.scanFile(mContext, new String[] { path }, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            // Runs after both outcomes, so the listener must not assume the file exists.
            if (mListener != null) {
                mListener.updateCards();
            }
            
            super.onPostExecute(result);
        }
        
        @Override
        protected void onPreExecute() {
            // The bar's maximum equals the number of cards, or 0 when the list is null; runs on
            // the UI thread before doInBackground.
            showProgress(cards == null ? 0 : cards.size(), mContext.getString(R.string.exporting));
            super.onPreExecute();
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the first published value is used, because each publishProgress call sends
            // exactly one index.
            updateProgress(values[0]);
            super.onProgressUpdate(values);
        }
    }
    
    /**
     * The writers call onProgress with each card index while they work and with the total count
     * once the file is written.
     */
    interface ProgressCallback {
        public void onProgress(int progress);
    }
    
    /**
     * A non-cancelable horizontal progress dialog whose title and maximum come from its arguments.
     */
    public static class ProgDialog extends DialogFragment {
        public static final String TITLE = "TITLE";
        public static final String MAX = "MAX";
        
        /**
         * Null until onCreateDialog runs, so progress calls made before then are ignored.
         */
        ProgressDialogCompat dialog;
        
        public void progress(int i) {
            if (dialog != null) {
                dialog.setProgress(i);
            }
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            dialog = new ProgressDialogCompat(getActivity());
            // Both the inner dialog and the fragment are made non-cancelable, so the user cannot
            // close the progress while an export is running.
            dialog.setCancelable(false);
            setCancelable(false);
            // horizontal progress bar
            dialog.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);

            Bundle args = getArguments();
            String title = args.getString(TITLE);
            int max = args.getInt(MAX);
            dialog.setTitle(title);
            // Bundle.getInt returns 0 when MAX is absent, which leaves the bar with no range.
            dialog.setMax(max);
            return dialog;
        }
        
        /**
         * Uses dismissAllowingStateLoss so that a task finishing after the activity has saved its
         * state does not throw IllegalStateException.
         */
        public void dismiss() {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Writes row 0 as the header and card i into row i + 1, with the columns fixed by
     * initialExcelTag. Multi-valued fields build up in per-card strings, and each time a value
     * arrives the whole string is written again into the same cell. Returns false on null input,
     * on any exception or on OutOfMemoryError while creating the workbook.
     */
    private boolean exportAsExcel(ArrayList<Long> cards, String path, ProgressCallback cb, Context ctx) {
        if (cards == null || path == null) return false;
        int size = cards.size();
        
        WritableWorkbook book = null;
        try {
           // An OutOfMemoryError while creating the workbook is caught on its own: it triggers a
           // GC request and a false result instead of reaching the outer Exception handler.
           try {
             book = Workbook.createWorkbook(new File(path));
           } catch (OutOfMemoryError e) {
               e.printStackTrace();
               System.gc();
               return false;
           }
            Resources res = ctx.getResources();
            // The sheet is the first one in the workbook, and its name comes from a string
            // resource.
            WritableSheet sheet = book.createSheet(res.getString(R.string.pelrofen_card_contact), 0);
            initialExcelTag(res, sheet);
            ContentResolver resolver = ctx.getContentResolver();
            for (int i = 0; i < size; i++) {
                // Reports index i before card i is read, so the bar shows how many cards are
                // already done.
                cb.onProgress(i);
                // Each card id is appended to the person content URI, and the query returns one
                // row per stored data item of that card.
                Uri uri = ContentUris.withAppendedId(
                        CardContacts.CardContent.CONTENT_URI_PERSON, cards.get(i));
                
                Cursor cursor = resolver.query(uri, null, null, null, null);
                
                // These accumulators are reset for every card, so values never carry over into the
                // next row.
                String mobilePhone = "";
                String homePhone = "";
                String workPhone = "";
                String faxPhone = "";
                String website = "";
                String email = "";
                StringBuilder company = new StringBuilder();
                StringBuilder department = new StringBuilder();
                StringBuilder jobtitle = new StringBuilder();
                StringBuilder address = new StringBuilder();
                String note = "";
                String im = "";
                String sns = "";
                String event = "";
                String nickname = "";
                
                int mimetype;
                String value;
                int label;
                String cusLabel;
                int type;
                // content_mimetype picks the kind of item, data1 holds its main value, data2 the
                // sub type and data3 the custom label text.
                int mTypeIndex = cursor.getColumnIndex("content_mimetype");
                int mContentIndex = cursor.getColumnIndex("data1");
                int labelIndex = cursor.getColumnIndex("data2");
                int mCustLabelIndex = cursor.getColumnIndex("data3");
                while (cursor.moveToNext()) {
                    mimetype = cursor.getInt(mTypeIndex);
                    value = cursor.getString(mContentIndex);
                    label = cursor.getInt(labelIndex);
                    cusLabel = cursor.getString(mCustLabelIndex);
                    type = label;
                    
                    // a sub type of 0 means the custom label is used
                    switch (mimetype) {
                    case 2: // phone
                        if (!TextUtils.isEmpty(value)) {
                            // The number goes through CardUtils.extNumToEXT before it is stored.
                            value = CardUtils.extNumToEXT(value);
                            // Values of the same kind stack up; for example, mobile numbers 111
                            // and 222 give "111 \n222 \n", which trim turns into "111 \n222" in
                            // column 4.
                            switch (type) {
                            case 1: // home
                                homePhone += value + " " + "\n";
                                Label l = new Label(5, i + 1, homePhone.trim());
                                sheet.addCell(l);
                                break;
                            case 2: // mobile
                                mobilePhone += value + " " + "\n";
                                Label l1 = new Label(4, i + 1, mobilePhone.trim());
                                sheet.addCell(l1);
                                break;
                            case 3: // work
                                workPhone += value + " " + "\n";
                                Label l2 = new Label(6, i + 1, workPhone.trim());
                                sheet.addCell(l2);
                                break;
                            case 4: // fax types
                            case 5:
                            case 13:
                                faxPhone += value + " " + "\n";
                                Label l3 = new Label(7, i + 1, faxPhone.trim());
                                sheet.addCell(l3);
                                break;
                            // Any phone sub type not listed above is added to the work phone text
                            // and shares column 6 with it.
                            default:
                                workPhone += value + " " + "\n";
                                Label l5 = new Label(6, i + 1, workPhone.trim());
                                sheet.addCell(l5);
                            }
                        }
                        break;
                    case 3: // address
                        // The address parts come from data4 to data9 and are appended as street,
                        // PO box, city, state, country, zip, with empty parts skipped.
                        String tmp_street = cursor
                                .getString(cursor
                                        .getColumnIndex("data4"));
                        String tmp_city = cursor
                                .getString(cursor
                                        .getColumnIndex("data6"));
                        String tmp_country = cursor
                                .getString(cursor
                                        .getColumnIndex("data9"));
                        String tmp_state = cursor
                                .getString(cursor
                                        .getColumnIndex("data7"));
                        String tmp_zip = cursor
                                .getString(cursor
                                        .getColumnIndex("data8"));
                        String tmp_pobox = cursor
                                .getString(cursor
                                        .getColumnIndex("data5"));
                        // A newline separates a card's addresses; this text goes into the sheet
                        // only after the cursor loop.
                        if (address.length() > 1) {
                            address.append("\n");
                        }
                        // Each address is prefixed with its label, for example "Home: Main St 10
                        // Springfield 12345" when the label resolves to Home.
                        String tmp_label = type == 0 ? cusLabel
                                : CardUtils.getLabel(res, mimetype,
                                        type);
                        address.append(tmp_label + ":");
                        if (!TextUtils.isEmpty(tmp_street)) {
                            address.append(" " + tmp_street);
                        }
                        if (!TextUtils.isEmpty(tmp_pobox)) {
                            address.append(" " + tmp_pobox);
                        }
                        if (!TextUtils.isEmpty(tmp_city)) {
                            address.append(" " + tmp_city);
                        }
                        if (!TextUtils.isEmpty(tmp_state)) {
                            address.append(" " + tmp_state);
                        }
                        if (!TextUtils.isEmpty(tmp_country)) {
                            address.append(" " + tmp_country);
                        }
                        if (!TextUtils.isEmpty(tmp_zip)) {
                            address.append(" " + tmp_zip);
                        }
                        break;
                    case 4: // organization
                        String tmp_jobtitle = cursor
                                .getString(cursor
                                        .getColumnIndex("data4"));
                        String tmp_Department = cursor
                                .getString(cursor
                                        .getColumnIndex("data5"));
                        String tmp_company = cursor
                                .getString(cursor.getColumnIndex("data6"));
                        if (company.length() > 1) {
                            company.append("\n");
                        }
                        if (type != 0) {
                            CardUtils.getLabel(res, mimetype, type);
                        }
                        if (!TextUtils.isEmpty(tmp_company)) {
                            company.append(tmp_company);
                        }
                        if (department.length() > 1) {
                            department.append("\n");
                        }
                        if (!TextUtils.isEmpty(tmp_Department)) {
                            department.append(tmp_Department);
                        }
                        if (jobtitle.length() > 1) {
                            jobtitle.append("\n");
                        }
                        if (!TextUtils.isEmpty(tmp_jobtitle)) {
                            jobtitle.append(tmp_jobtitle);
                        }
                        // Company, department and job title are written again for each
                        // organization row, so the cells end up holding every organization of the
                        // card.
                        Label l9 = new Label(10, i + 1, company.toString().trim());
                        sheet.addCell(l9);
                        Label l10 = new Label(11, i + 1, department.toString().trim());
                        sheet.addCell(l10);
                        Label l11 = new Label(12, i + 1, jobtitle.toString().trim());
                        sheet.addCell(l11);
                        break;
                    case 5: // email
                        if (!TextUtils.isEmpty(value)) {
                            String tmp_label2 = type == 0 ? cusLabel
                                    : CardUtils.getLabel(res, mimetype,
                                            type);
                            // Entries are written as "label: value", one per line, in column 8.
                            email += tmp_label2 + ": " + value + " " + "\n";
                            Label l4 = new Label(8, i + 1, email.trim());
                            sheet.addCell(l4);
                        }
                        break;
                    case 6: // im
                        if (!TextUtils.isEmpty(value)) {
                            String tmp_label2 = type == 0 ? cusLabel
                                    : CardUtils.getLabel(res, mimetype, type);
                            im += tmp_label2 + ": " + value + " " + "\n";
                            Label l7 = new Label(14, i + 1, im.trim());
                            sheet.addCell(l7);
                        }
                        break;
                    case 7: // website
                        if (!TextUtils.isEmpty(value)) {
                            String tmp_label2 = type == 0 ? cusLabel
                                    : CardUtils.getLabel(res, mimetype,
                                            type);
                            website += tmp_label2 + ": " + value + " " + "\n";
                            Label l3 = new Label(9, i + 1, website.trim());
                            sheet.addCell(l3);
                        }
                        break;
                    case 8: // note
                        if (!TextUtils.isEmpty(value)) {
                            // Notes carry no label, only their value text.
                            note += value + "\n";
                            Label l6 = new Label(15, i + 1, note.trim());
                            sheet.addCell(l6);
                        }
                        break;
                    case 9: // nickname
                        if (!TextUtils.isEmpty(value)) {
                            nickname += value + "\n";
                            Label l12 = new Label(3, i + 1, nickname.trim());
                            sheet.addCell(l12);
                        }
                        break;
                    case 10: // sns
                        if (!TextUtils.isEmpty(value)) {
                            String tmp_label3 = type == 0 ? cusLabel
                                    : CardUtils.getLabel(res, mimetype, type);
                            sns += tmp_label3 + ": " + value + "\n";
                            Label l13 = new Label(16, i + 1, sns.trim());
                            sheet.addCell(l13);
                        }
                        break;
                    
                    case 11: // event
                        if (!TextUtils.isEmpty(value)) {
                            String tmp_label4 = type == 0 ? cusLabel
                                    : CardUtils.getLabel(res, mimetype, type);
                            event += tmp_label4 + ": " + value + " " + "\n";
                            Label l14 = new Label(17, i + 1, event.trim());
                            sheet.addCell(l14);
                        }
                        break;
                    // The display value goes to column 0, with the first name taken from data2 and
                    // the last name from data3 of the same row.
                    case 1: // name
                        if (!TextUtils.isEmpty(value)) {
                            Label l8 = new Label(0, i + 1, value);
                            sheet.addCell(l8);
                            String firstName = cursor.getString(cursor.getColumnIndex("data2"));
                            String lastName = cursor.getString(cursor.getColumnIndex("data3"));
                            if (!TextUtils.isEmpty(firstName)) {
                                Label l17 = new Label(1, i + 1, firstName);
                                sheet.addCell(l17);
                            }
                            if (!TextUtils.isEmpty(lastName)) {
                                Label l18 = new Label(2, i + 1, lastName);
                                sheet.addCell(l18);
                            }
                            
                        }
                        break;
                    }
                    
                    
                }
                
                // The cursor is closed before the next card's query, so only one cursor is open at
                // a time.
                cursor.close();
                    // The address cell is written once per card, even when it is empty, and
                    // company column 10 is written again with the final text.
                    Label l15 = new Label(13, i + 1, address.toString().trim());
                    sheet.addCell(l15);
                    Label l16 = new Label(10, i + 1, company.toString().trim());
                    sheet.addCell(l16);
            
            }
            
            // The workbook reaches the file only on write(), so a failure before this point leaves
            // no finished sheet.
            book.write();
            book.close();
            
            // The final value equals the maximum, which fills the bar.
            cb.onProgress(size);
            
            return true;
           
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Builds the whole output in memory, one vCard per card separated by CRLF, and writes it to
     * the path in a single write call.
     */
    private boolean exportAsVCard(ArrayList<Long> cards, String path, ProgressCallback cb, Context ctx) {
        if (cards == null || path == null) return false;
        int size = cards.size();
        
        StringBuilder data = new StringBuilder();
        for (int i=0; i < size; i++) {
            data.append(VCFUtil.getVCardContent(ctx, cards.get(i), false));
            data.append("\r\n");

            // Unlike the Excel path, the index is reported after card i has been appended.
            cb.onProgress(i);
        }
        File ret = new File(path);
        FileWriter writer = null;
        try {
            writer = new FileWriter(ret);
            // Clearing the builder after the write lets its buffer go before the close and the
            // final progress call.
            writer.write(data.toString(), 0, data.length());
            data.setLength(0);
            
            writer.close();
            
            cb.onProgress(size);
            
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on the exception paths too, so the writer is closed when the write throws.
            CardUtils.safeClose(writer);
        }
        
        return false;
    }
    
    /**
     * Writes the header row 0. The column numbers must stay in step with exportAsExcel: 0 name, 1
     * first, 2 last, 3 nickname, 4 mobile, 5 home, 6 work, 7 fax, 8 email, 9 web, 10 company, 11
     * department, 12 job title, 13 address, 14 IM, 15 note, 16 SNS, 17 event.
     */
    private void initialExcelTag(Resources res,
            WritableSheet sheet) throws RowsExceededException,
            WriteException {
        Label name = new Label(0, 0, res.getString(R.string.name));
        sheet.addCell(name);

        Label firstName = new Label(1, 0, res.getString(R.string.firstname));
        sheet.addCell(firstName);

        Label lastName = new Label(2, 0, res.getString(R.string.lastname));
        sheet.addCell(lastName);
        
        Label otherName = new Label(3, 0, res.getString(R.string.othername));
        sheet.addCell(otherName);
        
        Label mobilePhone = new Label(4, 0, res.getString(R.string.mobile));
        sheet.addCell(mobilePhone);

        Label homePhone = new Label(5, 0, res.getString(R.string.hometel));
        sheet.addCell(homePhone);

        Label workPhone = new Label(6, 0, res.getString(R.string.worktel));
        sheet.addCell(workPhone);
        
        Label faxPhone = new Label(7, 0, res.getString(R.string.fax));
        sheet.addCell(faxPhone);

        Label email = new Label(8, 0, res.getString(R.string.email));
        sheet.addCell(email);

        Label website = new Label(9, 0, res.getString(R.string.web));
        sheet.addCell(website);

        Label company = new Label(10, 0, res.getString(R.string.company));
        sheet.addCell(company);

        Label department = new Label(11, 0, res.getString(R.string.department));
        sheet.addCell(department);

        Label jobtitle = new Label(12, 0, res.getString(R.string.jobtitle));
        sheet.addCell(jobtitle);

        Label address = new Label(13, 0, res.getString(R.string.label_address));
        sheet.addCell(address);
        
        Label l19 = new Label(14, 0, res.getString(R.string.im));
        sheet.addCell(l19);

        Label l20 = new Label(15, 0, res.getString(R.string.note));
        sheet.addCell(l20);
        
        Label l21 = new Label(16, 0, res.getString(R.string.label_sns));
        sheet.addCell(l21);
        
        Label l22 = new Label(17, 0, res.getString(R.string.label_event_day));
        sheet.addCell(l22);
    }
}
