/*
 * Imports business cards from the first sheet of an .xls workbook into the card provider, one card
 * per data row. A caller gets the shared instance and either passes a workbook uri straight to
 * ImportTask or lets showSearchFile walk /sdcard/ for .xls files and choose one in a dialog that
 * then starts ImportTask. ImportTask inserts each card row at once and queues its detail rows for
 * a single applyBatch. It also fills a VCardEntry used to draw and store a card image. The
 * isDoingImport flag, shared by the dialogs and both tasks, lets only one search or import run at
 * a time, and ImportTask and showNotSupport reset mInstance so a later getInstance builds a new
 * object.
 */
package com.pelrofen.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.drawcard.CardDraw;
import app.card2.CardTemplate;
import app.net.ShortUuid;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jxl.Cell;
import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;

/**
 * Holds the search results, busy flag and account id that the public entry points, the dialogs and
 * the two AsyncTasks share; dialog callbacks and task pre/post steps run on the main thread, while
 * the folder walk and the sheet parsing run in doInBackground.
 */
public class ImportFromExcel {

    private static final String TAG = "ImportFromExcel";

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built object; set back to
     * null after an import so the next getInstance call takes a new context and handler.
     */
    public static volatile ImportFromExcel mInstance = null;

    /**
     * Used for dialogs, the content resolver and the assets; it is the context given to the
     * getInstance call that built this instance.
     */
    private Context mContext = null;

    /**
     * Set when a search or import starts and cleared when ImportTask ends, when the search finds
     * nothing or when the choice dialog is cancelled; both importContacts overloads return at once
     * while it is true.
     */
    private boolean isDoingImport = false;

    /**
     * Written into sync_account_id of every new card; each ImportTask copies it when it is built.
     */
    private long mAccountId = 0 ;

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MESSAGE_SEARCH_OK:
                    if (mFileName.size() > 0)
                        showPathDialog();
                    else
                        showNoFiles();
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Absolute paths of the found .xls files, kept parallel to mFileName.
     */
    private ArrayList<String> mFilesPath = new ArrayList<String>();

    /**
     * File names only, listed in the choice dialog; entry i names the file whose path is
     * mFilesPath.get(i).
     */
    private ArrayList<String> mFileName = new ArrayList<String>();

    private static final int MESSAGE_SEARCH_OK = 1;

    /**
     * Index of the entry last tapped in the choice dialog, read when OK is pressed to pick the
     * path.
     */
    private int mWhich = 0;

    /**
     * Template list loaded by initDrawCardParam; stays null when card.zip can't be read, and
     * drawCardAndSave then draws nothing.
     */
    private List<CardTemplate> templates = null;

    /**
     * The arguments only matter when a new instance is built; while mInstance is set, a later call
     * returns the old object with its first context and handler.
     */
    public static ImportFromExcel getInstance(Context context, Handler handler) {
        if (mInstance == null) {
            synchronized (ImportFromExcel.class) {
                if (mInstance == null) {
                    mInstance = new ImportFromExcel(context, handler);
                }
            }
        }
        return mInstance;
    }

    private ImportFromExcel(Context context, Handler handler) {

        this.mContext = context;

        // Message 809, sent by ImportTask on success and by the not-supported dialog's OK button,
        // goes to this caller's handler.
        this.mHandler = handler;
    }

    /**
     * Decides by uri scheme only: a file uri passes when the text after its last dot equals ".xls"
     * ignoring case, so "/sdcard/a.XLS" passes and "/sdcard/a.xlsx" fails; a content uri passes
     * without any check, and a stream that is not an .xls workbook then fails in ImportTask and
     * ends in the not-supported dialog. Any other scheme gives false.
     */
    public boolean isSupportFile(Uri path) {

        String supportFile = ".xls";

        if (path.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
            int pos = path.getPath().lastIndexOf(".");

            // lastIndexOf gives -1 when there is no dot, and pos > 0 also turns away a path whose
            // only dot is its first character.
            if (pos > 0) {
                return path.getPath().substring(pos).equalsIgnoreCase(supportFile);
            }
        } else if (path.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {
            return true;
        }
        return false;
    }

    /**
     * Reuses an earlier search result when both lists are filled, so the sdcard walk runs at most
     * once per instance. The busy flag blocks a second import until ImportTask.onPostExecute
     * clears it, or until a search ends with no file chosen.
     */
    public void importContacts(long accountid) {

        if (isDoingImport)
            return;
        
        if (mFileName.size() > 0 && mFilesPath.size() > 0) {
            showPathDialog();
            return;
        }

        // Root of the folder walk; each readable folder below it is visited.
        final String filepath = "/sdcard/";
        // Set before the task starts, so a second call made during the walk returns at once.
        isDoingImport = true;
        mAccountId = accountid;
        showSearchFile searchfile = new showSearchFile();
        searchfile.execute(filepath);

    }

    /**
     * Starts ImportTask straight away on the given uri string, skipping the folder walk and the
     * choice dialog; ImportTask parses the string with Uri.parse.
     */
    public void importContacts(long accountid, String uri) {
    	if (isDoingImport)
    		return;
    	
    	isDoingImport = true;
        mAccountId = accountid;
    	ImportTask mTask = new ImportTask(mAccountId);
        mTask.execute(uri);
    }

    /**
     * Walks the directory tree on a background thread and fills mFileName and mFilesPath in step,
     * so index i of one names the file at index i of the other. The progress dialog cannot be
     * cancelled, and the result is shown only after the whole walk ends.
     */
    private class showSearchFile extends AsyncTask<String, Integer, Integer> {

        /**
         * Plain spinner shown for the whole walk; setCancelable(false) stops it being dismissed
         * with the back key.
         */
        ProgressDialogCompat mDialog = null;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the dialog is up before the walk
            // begins.
            mDialog = new ProgressDialogCompat(mContext);
            mDialog.setCancelable(false);
            mDialog.setMessage("Searching...");
            mDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Dismissed only if still showing, so a dialog already closed is not dismissed twice.
            if (mDialog.isShowing())
                mDialog.dismiss();

            // The lists are complete here because onPostExecute runs after doInBackground returns;
            // when nothing was found the busy flag is cleared here, since no choice dialog will
            // follow to clear it.
            if (mFileName.size() > 0) {
                showPathDialog();
            } else {
                isDoingImport = false;
                showNoFiles();
            }

            super.onPostExecute(result);
        }

        @Override
        protected Integer doInBackground(String... params) {
            // params[0] is the root folder passed by importContacts.
            File f = new File(params[0]);

            searchFile(f);

            // The return value is never read; the results live in mFileName and mFilesPath.
            return null;
        }

        /**
         * Depth-first recursion over the order listFiles returns; files match on a lower-cased
         * ".xls" suffix of the full path, so "A.XLS" matches and "a.xlsx" does not.
         */
        private void searchFile(File f) {

            if (f.isDirectory()) {

                File[] fileList = f.listFiles();

                // listFiles gives null for a folder that can't be read; that folder is skipped and
                // the walk goes on.
                if (fileList != null) {
                    for (File file : fileList) {

                        searchFile(file);
                    }
                }
            } else if (f.isFile()) {

                String path = f.getAbsolutePath().toString();
                if (path.toLowerCase().endsWith(".xls")) {

                    // Both lists grow in the same step, so their indices stay paired for
                    // showPathDialog.
                    mFileName.add(f.getName());
                    mFilesPath.add(path);

                }
            }
        }

    }

    /**
     * Shows the found names as a single-choice list with entry 0 preselected; OK imports the path
     * at mWhich and Cancel clears the busy flag.
     */
    private void showPathDialog() {
        CharSequence[] items = new CharSequence[mFileName.size()];

        int len = mFileName.size();
        for (int i = 0; i < len; i++) {
            items[i] = mFileName.get(i);
        }

        DialogHelper.Builder builder = new DialogHelper.Builder(mContext);
        builder.setTitle("Select File").setSingleChoiceItems(items, 0,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Only records the tap; nothing is imported until the OK button.
                        mWhich = which;
                    }

                });

        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Uses mAccountId as stored by the importContacts call that began the search.
                ImportTask mTask = new ImportTask(mAccountId);
                mTask.execute(mFilesPath.get(mWhich));
            }
        });

        builder.setNegativeButton(R.string.cancle_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No task follows a cancel, so the flag is cleared here or no later import could
                // start.
                isDoingImport = false;
            }
        });

        builder.create().show();
    }

    /**
     * Tells the user the walk found nothing; its OK button only closes the dialog, because
     * onPostExecute has already cleared the busy flag.
     */
    private void showNoFiles() {
        DialogHelper.Builder mDlgImportContact = new DialogHelper.Builder(
                mContext);
        mDlgImportContact.setTitle("Waring").setMessage(
                "Sorry, no match files");

        // ok
        mDlgImportContact.setPositiveButton(R.string.ok_button,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

        mDlgImportContact.create().show();

    }

    /**
     * Parses one workbook and writes its cards. doInBackground returns false for a missing stream,
     * a sheet without data rows, a header that isn't 18 cells wide or any exception, and
     * onPostExecute turns each of these into the not-supported dialog.
     */
    private class ImportTask extends AsyncTask<String, Integer, Boolean> {

        private ProgressDialogCompat mDialog = null;
        /**
         * The task's own copy of the account id, fixed in the constructor, so a later change to
         * the outer field does not reach a running import.
         */
        private long mAccountId = 0 ;
        
        public ImportTask(long accountid) {
			super();
			mAccountId = accountid;
		}

		@Override
        protected void onPreExecute() {
            if (mDialog == null) {
                mDialog = new ProgressDialogCompat(mContext);
                mDialog.setTitle(R.string.c_import_excel);
                mDialog
                        .setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
                // A horizontal bar that can't be cancelled, filled row by row through
                // onProgressUpdate.
                mDialog.setCancelable(false);
            }
            mDialog.show();

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // mInstance is reset here only when the dialog was still showing, which is the usual
            // case since onPreExecute showed it.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
                mInstance = null;

            }
            // Cleared on both outcomes, before the result is reported.
            isDoingImport = false;
            // Failure shows the not-supported dialog, whose OK button sends 809; success sends 809
            // at once, so the caller's handler gets 809 either way.
            if (!result)
                showNotSupport();
            else
                mHandler.sendEmptyMessage(809);

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the data row index passed to publishProgress, running from 1 to rows -
            // 1, which matches setMax(rows - 1).
            mDialog.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // Loads the card templates on the worker thread before the sheet is read; if that
            // fails, cards are still imported, only without images.
            initDrawCardParam();

            String path = params[0];

                Uri uri = Uri.parse(path);

                InputStream is = null;
                Workbook wb = null;
                // The cards inserted so far, deleted again if the import fails partway.
                ArrayList<Uri> cardUris = new ArrayList<Uri>();
                try {

                    is = mContext.getContentResolver().openInputStream(uri);

                    // openInputStream can return null, which is treated the same as an unreadable
                    // file.
                    if (is == null) {
                        return false;
                    }

                    WorkbookSettings settings = new WorkbookSettings();
                    // Sets the text encoding jxl uses when reading the workbook.
                    settings.setEncoding("utf-8");
                    wb = Workbook.getWorkbook(is, settings);

                    int sheet_number = wb.getNumberOfSheets();

                    if (sheet_number > 0) {
                        // Only the first sheet is read; any further sheets are ignored.
                        Sheet sheet = wb.getSheet(0);

                        int rows = sheet.getRows();
                        // Set before the row check: a sheet of 11 rows gives max 10, and progress
                        // goes 1 to 10.
                        mDialog.setMax(rows - 1);

                        // A sheet with only the header row, or no rows at all, holds no cards and
                        // is reported as not supported.
                        if (rows <= 1)
                            return false;

                        // Row 0 is the header; only its cell count is checked, never its texts, so
                        // meaning comes from position: 0 display name, 1 first name, 2 last name,
                        // 3 nickname, 4 to 7 phones, 8 emails, 9 websites, 10 company, 11
                        // department, 12 job title, 13 addresses, 14 IMs, 15 note, 16 SNS, 17
                        // events.
                        Cell[] cell_title = sheet.getRow(0);

                        // the sheet must have exactly 18 columns
                        if (cell_title.length != 18) {
                            return false;
                        }

                        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

                        // One ContentValues is reused for every card insert and cleared at the top
                        // of each row, so no key from the last row carries over.
                        ContentValues values = new ContentValues();

                        ContentResolver cr = mContext.getContentResolver();

                        // The card row is inserted at once so its id can key every detail row. The
                        // detail inserts wait in operationList and all go in with the single
                        // applyBatch after the last row. An exception partway through the sheet
                        // applies none of the collected details, so the catch below deletes the
                        // cards inserted until then, and with them their image rows.
                        for (int element = 1; element < rows; element++) {

                            // Holds this row's operations so they join operationList only after
                            // the whole row is parsed and its card image drawn; an empty row adds
                            // none of them.
                            ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();

                            // Row indices 1 to rows - 1 move the bar; row 0 is the header.
                            publishProgress(element);

                            // A fresh entry per row receives the same values as the provider rows
                            // and is what drawCardAndSave draws.
                            VCardEntry mVCardEntry = new VCardEntry();

                            values.clear();

                            values.put("sync_account_id", mAccountId);

                            values.put("card_source", 6);

                            // Each card gets a newly generated sync_cid.
                            values.put("sync_cid", ShortUuid.gen());

                            // Inserted now, not batched, because every detail row needs this
                            // card's id.
                            Uri cardUri = cr.insert(CardContacts.CardTable.CONTENT_URI, values);

                            // If the insert gives no uri, the row is skipped and nothing is queued
                            // for it.
                            if (cardUri != null) {

                                cardUris.add(cardUri);

                                // The id is the last path segment of the returned uri and keys
                                // every detail row as contact_id.
                                long cardId = ContentUris.parseId(cardUri);

                                // All detail inserts for this card go to the person content uri
                                // built from its id.
                                Uri contentUri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, cardId);

                                // Columns 0 to 2 and 10 to 12 are only held during the cell loop;
                                // the name row, the sort keys and the organization rows are built
                                // from them after it.
                                String dis_name = null;

                                String First_name = null;

                                String Last_name = null;

                                String[] company = null;

                                String[] department = null;

                                String[] Jobtitle = null;

                                Cell[] cells = sheet.getRow(element);

                                int cell_length = cells.length;

                                // Counts cells that are of EMPTY type or have empty text; a row is
                                // empty when this equals cell_length, which also holds for a row
                                // with no cells at all.
                                int empty = 0;

                                ContentProviderOperation.Builder builder;

                                for (int pos = 0; pos < cell_length; pos++) {

                                    if (cells[pos].getType() == CellType.EMPTY) {
                                        empty++;
                                        continue;
                                    }

                                    String content = cells[pos].getContents();

                                    if (TextUtils.isEmpty(content)) {
                                        empty++;
                                        continue;
                                    }

                                    // Chosen by cell position; a position above 17 matches no case
                                    // and the cell is ignored, though it is not counted as empty.
                                    switch (pos) {

                                        case 0:

                                            dis_name = content;

                                            break;

                                        case 1:

                                            First_name = content;

                                            break;

                                        case 2:

                                            Last_name = content;

                                            break;

                                        case 3:

                                            // Stored as one value without splitting, so a newline
                                            // in the cell stays in the nickname text.
                                            builder = ContentProviderOperation.newInsert(contentUri);
                                            builder.withValue("contact_id", cardId);
                                            builder.withValue("content_mimetype", 9);
                                            builder.withValue("data1" , content);
                                            opList.add(builder.build());

                                            mVCardEntry.addNickName(content);

                                            break;

                                        case 4:

                                            // data1 gets the number after CardUtils.extNumToComma,
                                            // while the VCardEntry gets the raw line. data2 is 2,
                                            // 1, 3 and 13 for columns 4, 5, 6 and 7.
                                            String[] moblie_number = content
                                                    .split("\n");

                                            // Each line of the cell becomes its own phone row, so
                                            // "111\n222" gives two; String.split drops trailing
                                            // empty strings, so a final newline adds no row.
                                            for (String mobile_text : moblie_number) {

                                                builder = ContentProviderOperation.newInsert(contentUri);
                                                builder.withValue("contact_id", cardId);
                                                builder.withValue("content_mimetype", 2);
                                                builder.withValue("data1" , CardUtils.extNumToComma(mobile_text));
                                                builder.withValue("data2" , 2);
                                                opList.add(builder.build());

                                                mVCardEntry.addPhone(2, mobile_text, 
                                                		null, false);
                                            }

                                            break;

                                        case 5:

                                            String[] phone_home_number = content
                                                    .split("\n");

                                            for (String phone_home_text : phone_home_number) {
                                                builder = ContentProviderOperation.newInsert(contentUri);
                                                builder.withValue("contact_id", cardId);
                                                builder.withValue("content_mimetype", 2);
                                                builder.withValue("data1" , CardUtils.extNumToComma(phone_home_text));
                                                builder.withValue("data2" , 1);
                                                opList.add(builder.build());

                                                mVCardEntry.addPhone(1, phone_home_text,
                                                		null, false);
                                            }

                                            break;

                                        case 6:

                                            String[] phone_work_number = content
                                                    .split("\n");

                                            for (String phone_work_text : phone_work_number) {
                                                builder = ContentProviderOperation.newInsert(contentUri);
                                                builder.withValue("contact_id", cardId);
                                                builder.withValue("content_mimetype", 2);
                                                builder.withValue("data1" , CardUtils.extNumToComma(phone_work_text));
                                                builder.withValue("data2" , 3);
                                                opList.add(builder.build());
                                                mVCardEntry.addPhone(3,
                                                		phone_work_text, null, false);
                                            }

                                            break;

                                        case 7:

                                            String[] phone_fax_number = content
                                                    .split("\n");

                                            for (String phone_fax_text : phone_fax_number) {

                                                builder = ContentProviderOperation.newInsert(contentUri);
                                                builder.withValue("contact_id", cardId);
                                                builder.withValue("content_mimetype", 2);
                                                builder.withValue("data1" , CardUtils.extNumToComma(phone_fax_text));
                                                builder.withValue("data2" , 13);
                                                opList.add(builder.build());
                                                mVCardEntry.addPhone(13, phone_fax_text, null, false);
                                            }

                                            break;

                                        case 8:

                                            String[] arr_email = content
                                                    .split("\n");

                                            for (String text_email : arr_email) {
                                                if (!TextUtils.isEmpty(text_email)) {
                                                    int index = text_email.indexOf(":");
                                                    if (index != -1) {
                                                        String type = text_email
                                                                .subSequence(0, index)
                                                                .toString();

                                                        // 5 has no case in getLableType, so the default list
                                                        // is used: "Home" gives 1, "Work" 2, "Other" 3.
                                                        int mType = getLableType(5, type);
                                                        
                                                        String label = null;
                                                        
                                                        builder = ContentProviderOperation.newInsert(contentUri);
                                                        builder.withValue("contact_id", cardId);
                                                        builder.withValue("content_mimetype", 5);
                                                        builder.withValue("data1" , text_email.substring(index + 1).trim());
                                                        if (mType == 0){
                                                        	label = text_email.substring(0, index);
                                                        	builder.withValue("data3", label);
                                                        }
                                                        builder.withValue("data2", mType);
                                                        opList.add(builder.build());
                                                        // label stays null for a matched type, so only
                                                        // custom types pass a label to the entry.
                                                        mVCardEntry.addEmail(mType, text_email.substring(index + 1).trim(), label, false);
                                                    }

                                                }
                                            }

                                            break;

                                        case 9:

                                            String[] arr_website = content
                                                    .split("\n");

                                            for (String text_website : arr_website) {
                                                if (!TextUtils.isEmpty(text_website)) {

                                                // Same "type:value" format as the emails, split at
                                                // the first ':'.
                                                int mIndex = text_website.indexOf(":");

                                                if (mIndex != -1) {

                                                    String strType = text_website
                                                            .substring(0, mIndex);

                                                    // Matching is by substring in list order, so "Home"
                                                    // finds "Home Page" in entry 1 before the plain
                                                    // "Home" of entry 4 and gives 1; "Blog" gives 2 and
                                                    // "Ftp" 6.
                                                    int Type = getLableType(
                                                            7, strType);

                                                    String label = null;
                                                    
                                                    builder = ContentProviderOperation.newInsert(contentUri);
                                                    builder.withValue("contact_id", cardId);
                                                    builder.withValue("content_mimetype", 7);
                                                    builder.withValue("data1", 
                                                    		text_website.substring(mIndex + 1).trim());
                                                    if (Type == 0){
                                                        label = text_website.substring(0, mIndex);
                                                    	builder.withValue("data3", label);
                                                    }
                                                    builder.withValue("data2", Type);
                                                    opList.add(builder.build());
                                                    
                                                    // The order here is type, label, then url, unlike
                                                    // the email and SNS calls that pass the value before
                                                    // the label.
                                                    mVCardEntry.addWebSite(Type, label, text_website.substring(mIndex + 1).trim());
                                                }

                                                }
                                            }

                                            break;

                                        case 10:

                                            // Split into lines that are paired by index with
                                            // department and job title when the organization rows
                                            // are built.
                                            company = content.split("\n");

                                            break;

                                        case 11:

                                            department = content.split("\n");

                                            break;

                                        case 12:

                                            Jobtitle = content.split("\n");

                                            break;

                                        case 13:

                                            String[] arr_address = content
                                                    .split("\n");

                                            for (String text_address : arr_address) {
                                                if (!TextUtils.isEmpty(text_address)) {
                                                int index = text_address.indexOf(":");

                                                if (index != -1) {
                                                    String strType = text_address.substring(0, index);

                                                    // 3 has no case in getLableType, so addresses use
                                                    // the default list as the emails do.
                                                    int mType = getLableType(3, strType);

                                                    String label = null;

                                                    builder = ContentProviderOperation.newInsert(contentUri);
                                                    builder.withValue("contact_id", cardId);
                                                    builder.withValue("content_mimetype", 3);
                                                    builder.withValue("data1", text_address.substring(index + 1).trim());
                                                    
                                                    if (mType == 0){
                                                      label = text_address.substring(0, index);
                                                 	  builder.withValue("data3", label);
                                                    }
                                                    builder.withValue("data2", mType);
                                                    // data4 receives the same trimmed text as data1; the
                                                    // address is kept as one string, and addPostal gets
                                                    // it with every other part null.
                                                    builder.withValue("data4", text_address.substring(index + 1).trim());
                                                    opList.add(builder.build());
                                                    mVCardEntry.addPostal(mType, 
													text_address.substring(index + 1).trim(), null, null, null, null, null, label, false);
                                                }
                                                }
                                            }

                                            break;

                                        case 14:

                                            String[] arr_im = content
                                                    .split("\n");

                                            for (String text_im : arr_im) {
                                                if (!TextUtils.isEmpty(text_im)) {
                                                int index = text_im.indexOf(":");

                                                if (index != -1) {

                                                    String strType = text_im.substring(0,
                                                            index);

                                                    // Each IM list entry is a single name, so "QQ:12345"
                                                    // gives 5 and "Skype:abc" gives 4.
                                                    int mType = getLableType(6, strType);

                                                    String label = null;

                                                    builder = ContentProviderOperation.newInsert(contentUri);
                                                    builder.withValue("contact_id", cardId);
                                                    builder.withValue("content_mimetype", 6);
                                                    builder.withValue("data1", text_im.substring(index + 1).trim());
                                                    
                                                    if (mType == 0){
                                                       label = text_im.substring(0, index);
                                                 	   builder.withValue("data3", label);
                                                    }
                                                    
                                                    builder.withValue("data2", mType);
                                                    
                                                    opList.add(builder.build());
                                                    // The same mType is passed for both int arguments of
                                                    // addIm.
                                                    mVCardEntry.addIm(mType, label, mType, text_im.substring(index + 1).trim(), false);
                                                    
                                                }
                                                }
                                            }
                                            break;

                                        case 15:
                                            
                                            builder = ContentProviderOperation.newInsert(contentUri);
                                            builder.withValue("contact_id", cardId);
                                            builder.withValue("content_mimetype", 8);
                                            // Like the nickname, the note is stored whole,
                                            // newlines included.
                                            builder.withValue("data1", content);
                                            opList.add(builder.build());
                                                
                                            mVCardEntry.addNote(content);
                                            
                                            break;

                                        case 16:

                                            String[] arr_sns = content
                                                    .split("\n");

                                            for (String text_sns : arr_sns) {
                                                if (!TextUtils.isEmpty(text_sns)) {
                                                int index = text_sns.indexOf(":");

                                                if (index != -1) {

                                                    String strType = text_sns.substring(0,
                                                            index);

                                                    // The SNS list has three entries, so the result is 0
                                                    // to 3.
                                                    int mType = getLableType(
                                                            10, strType);

                                                    String label = null;
                                                    
                                                    builder = ContentProviderOperation.newInsert(contentUri);
                                                    builder.withValue("contact_id", cardId);
                                                    builder.withValue("content_mimetype", 10);
                                                    builder.withValue("data1", text_sns.substring(index + 1).trim());
                                                    
                                                    if (mType == 0){
                                                    	label = text_sns.substring(0, index);
                                                   	    // Writes the same prefix text that label holds.
                                                   	    builder.withValue("data3", text_sns.substring(0, index));
                                                    }
                                                    
                                                    builder.withValue("data2", mType);
                                                    opList.add(builder.build());
                                                    
                                                    mVCardEntry.addSns(mType, text_sns.substring(index + 1).trim(), label, false);
                                                }
                                                }
                                            }
                                            break;

                                        case 17:

                                        	 String[] arr_event = content.split("\n");

                                             for (String text_event : arr_event) {
                                            	 if (!TextUtils.isEmpty(text_event)) {
                                                 int index = text_event.indexOf(":");

                                                 if (index != -1) {

                                                     String strType = text_event.substring(0,
                                                             index);

                                                     // "Anniversary:..." gives 1, "Birthday:..." 2,
                                                     // "Other:..." 3, and an unmatched prefix 0 with a
                                                     // custom label.
                                                     int mType = getLableType(
                                                    		 11, strType);

                                                     String label = null;
                                                     
                                                     builder = ContentProviderOperation.newInsert(contentUri);
                                                     builder.withValue("contact_id", cardId);
                                                     builder.withValue("content_mimetype", 11);
                                                     builder.withValue("data1", text_event.substring(index + 1).trim());
                                                     
                                                     if (mType == 0){
                                                     	label = text_event.substring(0, index);
                                                    	builder.withValue("data3", label);
                                                     }
                                                     
                                                     builder.withValue("data2", mType);
                                                     opList.add(builder.build());
                                                     
                                                     mVCardEntry.addEvent(mType, text_event.substring(index + 1).trim(), label, false);
                                                     
                                                 }
                                            	 }
                                             }

                                            break;

                                    }
                                }

                                // a row without any content removes the card inserted for it
                                if (empty == cell_length) {

                                    // The delete is queued in the batch, so the empty card remains
                                    // until applyBatch runs.
                                    operationList.add(ContentProviderOperation.newDelete(cardUri).build());
                                    
                                } else {

                                    // Updates the card row itself with the sort keys derived
                                    // below.
                                    builder = ContentProviderOperation.newUpdate(cardUri);

                                    // The sort key prefers the display name. Otherwise it uses the
                                    // last name then the first name, joined without a space:
                                    // "Zhang" and "San" give "ZhangSan". With none of the three,
                                    // the sort key is written as null, which it already is: an
                                    // update without any value (no company either) can't be built.
                                    if (!TextUtils.isEmpty(dis_name)) {
                                        builder.withValue("sort_name_pinyin",
                                                CardUtils.getStringPinyin(dis_name, false));
                                    } else {
                                        String disName = new StringBuilder().append(Last_name == null ? "" : Last_name)
                                                .append(First_name == null ? "" : First_name).toString();

                                        if (!TextUtils.isEmpty(disName))
                                            builder.withValue("sort_name_pinyin",
                                                    CardUtils.getStringPinyin(disName, false));
                                        else
                                            builder.withValue("sort_name_pinyin", null);
                                    }

                                    // The first non-empty company line sets the company sort key:
                                    // "\nABC" gives the key from "ABC".
                                    if (company != null) {
                                        int len = company.length;

                                        for (int pos = 0; pos < len; pos++) {
                                            if (!TextUtils.isEmpty(company[pos])) {

                                                builder.withValue("sort_comapny_pinyin",
                                                        CardUtils.getCompanyPinyin(company[pos]));
                                                break;
                                            }
                                        }
                                    }
                                    // The update is queued before the name row, inside the same
                                    // per-row list.
                                    opList.add(builder.build());

                                    // The name row is built for every non-empty row, even when all
                                    // three name columns are null, for example a row holding only
                                    // a phone.
                                    builder = ContentProviderOperation.newInsert(contentUri);

                                    builder.withValue("contact_id", cardId);
									builder.withValue("content_mimetype", 1);
                                    builder.withValue("data1", dis_name);
                                    builder.withValue("data2", First_name);
                                    builder.withValue("data3", Last_name);

                                    opList.add(builder.build());

                                    mVCardEntry.addNames(Last_name, First_name, null, null ,null);
                                    
                                    // A null array, meaning the column was empty, counts as zero
                                    // lines.
                                    int com_len = company == null ? 0 : company.length;

                                    int dep_len = department == null ? 0 : department.length;

                                    int Job_len = Jobtitle == null ? 0 : Jobtitle.length;

                                    // One organization row per line of the longest column: company
                                    // "A\nB" with department "D" and no job title gives 2 rows,
                                    // the first with data5 "D" and data6 "A", the second with only
                                    // data6 "B".
                                    int len = getMax(com_len, dep_len, Job_len);

                                    for (int pos = 0; pos < len; pos++) {
                                        builder = ContentProviderOperation.newInsert(contentUri);
                                        builder.withValue("contact_id", cardId);
                                        builder.withValue("content_mimetype", 4);
                                       
                                        builder.withValue("data2", 1);
                                        
                                        String dep = null;

                                        String Com = null;
                                        
                                        String Job = null;

                                        if (pos < Job_len) {
                                            Job = Jobtitle[pos];

                                            builder.withValue("data4", Job);
                                        }
                                        if (pos < dep_len) {
                                            dep = department[pos];

                                            builder.withValue("data5", dep);
                                        }
                                        if (pos < com_len) {
                                            Com = company[pos];

                                            builder.withValue("data6", Com);
                                        }

                                        opList.add(builder.build());
                                        
                                        // The entry gets the same company, department and job
                                        // title as the provider row, or null where that column had
                                        // fewer lines.
                                        mVCardEntry.addNewOrganization(1, 
                                        		null, Com, dep, Job, null, false);
                                    }
                                    
                                    // Drawn before the row's operations join the batch; the image
                                    // rows it writes go straight to the resolver, not through the
                                    // batch.
                                    drawCardAndSave(cardId, mVCardEntry);
                                    
                                    operationList.addAll(opList);
                                }
                            }

                        }

                        // All detail rows of the sheet go to the provider in this single call. If
                        // any row throws first, none of them is written and the cards are deleted.
                        cr.applyBatch(CardContacts.AUTHORITY, operationList);

                    }

                } catch (FileNotFoundException e) {
                    // This and the BiffException below arise while opening the stream or parsing
                    // the workbook, before any card is inserted, so there is nothing to delete.
                    e.printStackTrace();
					return false;
                } catch (BiffException e) {
                    e.printStackTrace();
                    return false;
                } catch (Exception e) {
                	// Catches anything else, including a failure of applyBatch itself or of a
                	// provider insert partway through the sheet.
                	e.printStackTrace();
                	for (Uri cardUri : cardUris) {
                	    mContext.getContentResolver().delete(cardUri, null, null);
                	}
                	return false;
                } finally {
                    // The finally block also runs on each early return false inside the try, so
                    // the workbook and stream are closed on every exit.
                    if (wb != null)
                        wb.close();
                    CardUtils.safeClose(is);
                }

            // Also reached when the workbook has no sheets, in which case nothing was imported.
            return true;

        }

    }

    /**
     * Opens card.zip from the assets, hands it to CardDraw and caches the template list; an
     * IOException leaves templates as it was, null on a new instance.
     */
    private void initDrawCardParam() {
        InputStream is;
        try {
            is = mContext.getAssets().open("card.zip");
            CardDraw.init(null, is);
            templates = CardDraw.getCardTemplates();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the entry with the first template, stores the full image and a thumbnail under one
     * generated file name in two folders, then inserts a template row and an image row for the
     * card; with no templates it does nothing.
     */
    private void drawCardAndSave(long id, VCardEntry cardentry) {
        if (templates != null && templates.size() >= 1) {
            Bitmap draw_bmp;
            try {
				draw_bmp = CardDraw.drawCard(cardentry, templates.get(0));
	            if (draw_bmp != null) {
	                // One generated name serves both files, so the image and its thumbnail differ
	                // only by folder.
	                String filename = new StringBuilder().append(ShortUuid.gen()).append(".jpg").toString();
	                String imgPath = new StringBuilder().append(Const.BCR_IMG_STORAGE_DIR).append(filename).toString();
	                // The full image is written at quality 90.
	                CardUtils.storeBitmap(imgPath, draw_bmp, 90);
	                String TrimedCardImg = imgPath;
	
	                Bitmap bmp_small = CardUtils.getCardThumbFromBitmap(mContext, draw_bmp);
					// Recycled only after the thumbnail has been made from it.
					draw_bmp.recycle();
	                String thumbPath = new StringBuilder().append(Const.BCR_IMG_THUMBNAIL_FOLDER).append(filename).toString();
	                // The thumbnail is written at quality 100, then its bitmap is recycled.
	                CardUtils.storeBitmap(thumbPath, bmp_small, 100);
					bmp_small.recycle();
	
	                ContentValues cardContentValues = new ContentValues();
					// use as template
	                cardContentValues.put("contact_id", id);
	                // Row 14 records which template drew the card by its id.
	                cardContentValues.put("content_mimetype", 14);
	                cardContentValues.put("data1" , templates.get(0).getId());
	
					ContentResolver cr = mContext.getContentResolver();
	                cr.insert(CardContacts.CardContent.CONTENT_URI, cardContentValues);
	                cardContentValues.clear();
	
	                // original image
	                cardContentValues.put("contact_id", id);
	                // Row 12 holds the full image path in data1 and the thumbnail path in data5;
	                // the values were cleared above so no template field carries over.
	                cardContentValues.put("content_mimetype", 12);
	                cardContentValues.put("data1" , TrimedCardImg);
	
	                cardContentValues.put("data5", thumbPath);
					cr.insert(CardContacts.CardContent.CONTENT_URI, cardContentValues);
	            }
			} catch (OutOfMemoryError e) {
				// An OutOfMemoryError while drawing or scaling skips the inserts, leaving the card
				// without image rows; the import of the card itself goes on.
				e.printStackTrace();
			}
        }
    }
    
    /**
     * Public so it can be shown outside ImportTask; it resets mInstance, and since the dialog
     * can't be cancelled, its OK button is the only way out and always sends 809.
     */
    public void showNotSupport(){

        mInstance = null;
        
        new DialogHelper.Builder(mContext)
                .setTitle(R.string.dlg_title)
                .setCancelable(false)
                .setMessage(R.string.c_import_excel_not_support)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        mHandler.sendEmptyMessage(809);
                    }
                }).show();
    }
    
    /**
     * Picks a keyword list by mimetype and returns the 1-based index of the entry matching name,
     * or 0; mimetypes with no case of their own, 3 and 5 in the calls above, use the default list.
     * Matching is case-sensitive, so "Home" gives 1 and "home" gives 0 there.
     */
    private int getLableType(int mimetype, String name){
    	switch (mimetype){
    	
    	case 4:
    		String[] OrgTypes = {// 公司、회사、会社、Société、Firma、Work
					"公司;" + "회사;" + "会社;" + "Société;"
					+ "Firma;" + "Work",
					// 其他、기타、その他、Autre、Andere、Other
					"其他;" + "기타;" + "その他;" + "Autre;" + "Andere;" + "Other"
					};
    		
    		// Returns 1 for any name found in the first entry, such as "Work", and 2 for one in
    		// the second, such as "Other".
    		return getType(OrgTypes, name);
    	
    	case 6:
    		String[] ImTypes ={
    				"AIM" + ";", "MSN" + ";", "Yahoo" + ";", "Skype" + ";",
					"QQ" + ";", "Google Talk" + ";", "ICQ" + ";", "Jabber" + ";"
    				};
    		return getType(ImTypes, name);
    		
    	case 7:
    		String[] WebTypes ={// 个人主页、個人主頁、홈 페이지、マイホームページ、Site web、Home Page、
    				"个人主页" + ";"+ "個人主頁" + ";"+ "홈 페이지" +";"+ "マイホームページ" +";"+ "Site web" 
    				+";"+ "Home Page" + ";",
    				// 博客、블로그、ブログ、Blog、
    				"博客" +";" + "블로그" +";" + "ブログ" +";" + "Blog" +";",
    				// 个人资料、個人資料、프로필、個人資料、Profil、Profile 
					"个人资料" +";" + "個人資料" +";" + "프로필" +";" + "個人資料" +";"
					+ "Profil" +";" + "Profile",
    				// 家庭、자택、Domicile、Privat、Home
					"家庭" +";" + "자택" +";" + "Domicile" +";"
					+ "Privat" +";" + "Home",
					// 工作、직장、仕事、Travail、Arbeit、Work
					"工作" +";" + "직장" +";" + "仕事" +";" + "Travail" +";"
					+ "Arbeit" +";" + "Work", "Ftp" + ";",
					// 其他、기타、その他、Autre、Andere、Other
					"其他" + ";" + "기타" +";" + "その他" +";" + "Autre" +";"
					+ "Andere" +";" +"Other"
					};
    		// Seven entries: "Blog" gives 2, "Work" 5, "Ftp" 6 and "Other" 7.
    		return getType(WebTypes, name);
    		
    	case 10:
    		String[] SnsTypes ={// 新浪微博、腾讯微博、騰訊微博、搜狐微博
    				"新浪微博"+";","腾讯微博"+";"+"騰訊微博"+";","搜狐微博"
    				};
    		
    		return getType(SnsTypes, name);
    		
    	case 11:
    		String[] EventTypes ={// 周年纪念、周年紀念、기념일、周年記念、Anniversaire、Jahrestag、Anniversary
    				"周年纪念" + ";" + "周年紀念" + ";" + "기념일" + ";" + "周年記念" + ";"
    				+ "Anniversaire" + ";" + "Jahrestag" + ";" + "Anniversary",
    				// 生日、생일、誕生日、Date de naissance、Geburtstag、Birthday
    				"生日" + ";" + "생일" + ";" + "誕生日" + ";" + "Date de naissance" + ";"
    				+ "Geburtstag" + ";" + "Birthday",
    				// 其他、기타、その他、Autre、Andere、Other
    				"其他" + ";" + "기타" + ";" + "その他" + ";" + "Autre" + ";"
    				+ "Andere" + ";" + "Other"
    				};
    		return getType(EventTypes, name);
    		
    	default:
    		String[] otherTypes = {// 家庭、자택、家庭、Domicile、Privat、Home
					"家庭;" + "자택;"  +"家庭;" +"Domicile;"
					+"Privat;"+"Home",// 工作、직장、勤務先、Travail、Arbeit、Work
					"工作;" +"직장;" +"勤務先;"   +"Travail;"  +"Arbeit;" +"Work" ,
					"其他;" + "기타;" + "その他;" +"Autre;" +"Andere;" +"Other"
					};
    		
    		return getType(otherTypes, name);
    	}
    }
    
    // returns the 1-based index of the first entry containing name, or 0 if none
    private int getType(String[] Types ,String name){
    	
    	int len = Types.length;
    	
    	for (int i = 0 ; i < len ; i++){
    		// contains checks name against the whole entry, ';' included, so a shorter name such
    		// as "Ho" matches "Home"; an empty name, from a line that starts with ':', is in every
    		// entry and gets 1.
    		if (Types[i].contains(name))
    			return i + 1;
    	}
    	
    	return 0;
    }
    
    /**
     * Largest of the three line counts: 2, 1 and 0 give 2.
     */
    private int getMax(int a, int b, int c){
    	
    	int max = a > b ? a : b;
    	
    	max = max > c ? max : c;
    	
    	return max;
    }
}
