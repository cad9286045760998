/*
 * Runs one-time startup upgrade and import work, driven by boolean flags in the default
 * SharedPreferences that each step reads and then clears or sets so it does not repeat. init() is
 * the entry point: it may start a task that moves per-account card images into the image storage
 * and sync folders, open the card database, rebuild it through ImportDbUtils, show the
 * first-launch import dialog, relocate a logged-out user's card images and request a sync.
 * importDatabase() separately offers to copy accounts, cards, groups, relationships and images
 * from the Lite package's content provider, choosing the old or new table layout from its version.
 * Each AsyncTask counts rows on the main thread to size a horizontal progress dialog, copies in
 * the background, reports progress through a Handler, and dismisses the dialog and writes its flag
 * in onPostExecute.
 */
package com.pelrofen.util;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelrofen.actionbar.ActionBarActivity;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.ImportDbUtils;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cardholder.CardItem;
import com.pelrofen.camcard.main.fragments.NoticeAndImportDialogFragment;
import com.pelrofen.camcard.main.interfaces.UpdateDatabaseInterface;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import com.pelrofen.tianshu.sync.FileSyncAdapter;
import com.pelrofen.tsapp.sync.SyncUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 升级时需要的一些初始化工作
 */
public class InitWork {
    
    Logger logger = Log4A.getLogger(TAG);
    private static final String CAMCARD_LITE_AUTHORITY = "com.pelrofen.BCRLite.provider.CardHolder";
    /**
     * Authority of the newer Lite provider, paired with the _NEW table paths and
     * ACCOUNT_TABLE_NAME when GetDatabaseTask is told to import the new layout.
     */
    private static final String CAMCARD_LITE_AUTHORITY_NEW = "com.pelrofen.BCRLite.provider";
    /**
     * Table paths appended to an authority: the plain names go with CAMCARD_LITE_AUTHORITY and the
     * _NEW names with CAMCARD_LITE_AUTHORITY_NEW; both card-table paths are the same /cards.
     */
    private static final String ACCOUNT_TABLE_NAME = "/accounts";
    private static final String CARDS_TABLE_NAME = "/cards";
    private static final String CARDS_TABLE_NAME_NEW = "/cards";
    private static final String CARDS_CONTENT_TABLE_NAME_NEW = "/contacts_data";
    private static final String CARDS_CONTENT_TABLE_NAME = "/cardinformation";
    private static final String CARDS_RELATION_TABLE_NAME_NEW = "/relationship";
    private static final String CARDS_RELATION_TABLE_NAME = "/cardrelationship";
    private static final String CARDS_CATEGORY_TABLE_NAME = "/cardcategory";
    private static final String CARDS_CATEGORY_TABLE_NAME_NEW = "/groups";
    /**
     * These paths are appended to CardUtils.getUserPath to locate the Lite package's new and old
     * database files.
     */
    private static final String CARD_HOLDER_DB_NEW = "/com.pelrofen.BCRLite/databases/camcard.db";
    private static final String CARD_HOLDER_DB_OLD = "/com.pelrofen.BCRLite/databases/card_holder.db";
    private static final String TAG = "InitUtil";
    /**
     * Default preferences of the passed context, holding every flag that init reads.
     */
    private SharedPreferences settings = null;
    private Context context;
    /**
     * Step count that sizes mUpgradePDlg; shared by the offline image task, UpgradeDatabaseTask
     * and handler, which rescales percentages against it. It stays 100 until a task's onPreExecute
     * overwrites it.
     */
    private int maxProgress = 100;
    /**
     * What code that moveImage41 compares against to send the raw count of processed lines instead
     * of a percentage; UpGradeImgeMoveTask's handler listens for it.
     */
    private static int MSG_MOVE_IMAGE41 = 21;
    /**
     * Created by showUpgradePDlg and null until then, which is why dismissUpgradePDlg and handler
     * check it first.
     */
    private ProgressDialogCompat mUpgradePDlg;
    /**
     * Progress message for mUpgradePDlg whose arg1 carries a percentage from 0 to 100.
     */
    private static final int MSG_UPGRADE_DATABASE_PRG = 807;
    /**
     * Passed to moveImage41 by GetDatabaseTask so image progress arrives as a percentage in the 90
     * to 100 band.
     */
    private static final int MSG_ID_MOVEIMAGE = 810;
    private static final String CONTENT = "content://";

    /**
     * init casts this context to ActionBarActivity and the warning dialog casts it to Activity, so
     * it has to be an ActionBarActivity for init to work.
     */
    public InitWork(Context context) {
        this.context = context;
        settings = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    public void init() {
        // Read here and cleared by UpGradeImgeMoveTask once moveImage41 returns true; while it is
        // set, the offline image relocation further down is skipped.
        boolean is40to41 = settings.getBoolean("setting_camcard40_to_camcard41", false);
        CardUtils.debug(TAG, "is40to41=" + is40to41);
        if (is40to41) {
            new UpGradeImgeMoveTask(context).execute();
        }
        // 打开数据库
        enableDbUpgrade();
        // The rebuild runs only with enough internal space; without it nothing happens and the
        // flag stays set, so the check repeats on the next init. A missing SD card or too little
        // SD space shows a warning whose OK button finishes the activity, and the return skips the
        // rest of init, including the first-launch dialog and the sync request.
        if (settings.getBoolean("should_update_database", false)) {
            if (CardUtils.hasEnoughInternalSpace()) {
                if (!CardUtils.isSDCardExists()) {
                    showUpgradeWarnDialog(R.string.a_update_msg_sd_none);
                    return;
                } else if (!CardUtils.hasEnoughSpaceForUpgrade()) {
                    showUpgradeWarnDialog(R.string.a_update_msg_sd_no_space);
                    return;
                }
                UpgradeDatabaseTask udt = new UpgradeDatabaseTask();
                udt.execute();
            }
        }
        // Until setting_first_lauching is true, every init shows the notice and import dialog; the
        // listener handed to it does nothing when the import finishes.
        if (!settings.getBoolean("setting_first_lauching", false)) {
            NoticeAndImportDialogFragment fragment = new NoticeAndImportDialogFragment();
            // 设置导入数据监听事件
            fragment.setUpdateDatabaseInterface(new UpdateDatabaseInterface() {
                @Override
                public void onFinished(boolean isNew) {

                }
            });
            // Needs the context to be an ActionBarActivity; any other context throws
            // ClassCastException here.
            fragment.show(((ActionBarActivity)context)
                    .getSupportFragmentManager().beginTransaction(),
                    "InitUtil_importdata", true);    
        }
        // Offline image relocation runs only when the image move task was not started in this
        // call.
        if (!is40to41) {
            upgradeOffLineCamCard();
        }
        // One-time sync request: the key defaults to true, so the first init requests a sync and
        // then stores false.
        if (settings.getBoolean("bug_fix_3.0.1", true)) {
            CardContacts.requestSync(context.getApplicationContext());
            settings.edit().putBoolean("bug_fix_3.0.1", false).commit();
        }
    
    }
    
    /**
     * Copies the card images of a logged-out user into the noaccount@default card folder and
     * points the card data rows at the copies. The flag is removed before any early return, so the
     * work is attempted at most once per flag, and only when the target folder does not exist yet.
     */
    private void upgradeOffLineCamCard() {
        final SharedPreferences sp = settings;
        boolean updated = sp.getBoolean("setting_camcard30_to_camcard31", false);
        if (updated) {
            sp.edit().remove("setting_camcard30_to_camcard31").commit();
            final Context context = this.context;
            if (!CardUtils.isAccountLogOut(context)) {
                // not offline, just return;
                return;
            }
            // Target folder is Const.CARD_FOLDER + noaccount@default/, and the same uid is used
            // when registering copied files with FileSyncAdapter.
            final String uid = "noaccount@default";
            final String folderPath = Const.CARD_FOLDER + (uid + "/");
            File file = new File(folderPath);
            if (!file.exists()) {
                final Context mContext = context.getApplicationContext();
                
                // The cursor is opened on the main thread in onPreExecute and consumed and closed
                // in doInBackground, so it is state carried between the two phases.
                AsyncTask task = new AsyncTask(){
                    
                    Cursor cursor;
                    
                    @Override
                    protected void onPreExecute(){
                        cursor = context.getContentResolver().query(CardContacts.CardTable.CONTENT_URI, new String[]{
                                "_id"
                        }, null, null, null);
                        if (cursor != null) {
                            maxProgress = cursor.getCount();
                        }
                        // With zero cards the cursor is closed and the task cancelled before any
                        // dialog is shown, and the null-cursor check in doInBackground does no
                        // work. If the query itself returned null, maxProgress keeps its earlier
                        // value, so the dialog is shown and later dismissed with nothing copied.
                        if (maxProgress < 1) {
                            if (cursor != null) {
                                cursor.close();
                                cursor = null;
                            }
                            this.cancel(true);
                        } else {
                            showUpgradePDlg();
                        }
                    }

                    @Override
                    protected Object doInBackground(Object... params) {
                        if (cursor != null && maxProgress > 0) {
                            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                            // Sync adapter for the new folder; when it is null files are still
                            // copied but not registered.
                            FileSyncAdapter fes = FileSyncAdapter.get(folderPath, "CamCard_Image");
                            int index = 0;
                            while (cursor.moveToNext()) {
                                long contactId = cursor.getLong(0);
                                Uri revokeUri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON,
                                        contactId);
                                // Reads this card's content rows whose content_mimetype is 12 or
                                // 13, taking the row id and the source file path in data1.
                                Cursor c = context.getContentResolver().query(
                                        revokeUri,
                                        new String[]{
                                                "_id", "data1"},
                                        "content_mimetype IN (12,13)", null, null);
                                if (c != null) {
                                    while (c.moveToNext()) {
                                        String temp = c.getString(1);
                                        if (!TextUtils.isEmpty(temp)) {
                                            String fileName = CardUtils.parseFileName(temp);
                                            // The new name comes from CardUtils.parseFileName of
                                            // the old path and is appended to folderPath; only a
                                            // successful copy is registered with the sync adapter,
                                            // while the data2 update below is queued for every
                                            // non-empty path.
                                            if (CardUtils.copyFile(temp, (folderPath + fileName))) {
                                                if (fes != null) {
                                                    fes.addFileLocal(uid, fileName);
                                                }
                                            }
                                            long id = c.getLong(0);
                                            // Updates are collected and applied in one batch after
                                            // the loop instead of row by row; a batch failure is
                                            // only printed and the copied files stay where they
                                            // are.
                                            ContentProviderOperation.Builder optionBuilder = ContentProviderOperation.newUpdate(ContentUris
                                                    .withAppendedId(CardContacts.CardContent.CONTENT_URI, id));
                                            optionBuilder.withValue("data2", folderPath + fileName);
                                            ops.add(optionBuilder.build());
                                        }
                                    }
                                    c.close();
                                }
                                index++;
                                // Sends the percentage of cards processed, e.g. card 50 of 200
                                // gives 50 * 100 / 200 = 25, which handler turns back into step 50
                                // on a 200-step bar.
                                handler.sendMessage(handler.obtainMessage(MSG_UPGRADE_DATABASE_PRG, index * 100 / maxProgress, 0));
                            }
                            if (ops.size() > 0) {
                                try {
                                    mContext.getContentResolver().applyBatch(CardContacts.AUTHORITY, ops);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                } catch (OperationApplicationException e) {
                                    e.printStackTrace();
                                }
                            }
                            cursor.close();
                        }
                        return null;
                    }
                    
                    @Override
                    protected void onPostExecute(Object result){
                        // A failing dismiss throws IllegalArgumentException, caught so the
                        // callback finishes without crashing.
                        try {
                            dismissUpgradePDlg();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                };
                task.execute();
            }
        }
    }
    
    /**
     * Non-cancelable warning whose only button finishes the host activity, so the user cannot go
     * on without the needed storage; the context has to be an Activity.
     */
    private void showUpgradeWarnDialog(int stringId){
        DialogHelper.Builder builder = new DialogHelper.Builder(context);
        builder.setTitle(R.string.c_title_warning);
        builder.setCancelable(false);
        builder.setMessage(stringId);
        builder.setNeutralButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity)context).finish();
                    }
                });
        DialogHelper dlg_warn = builder.create();
        dlg_warn.show();
    }
    
    /**
     * Builds a new dialog on each call with its max taken from maxProgress, so maxProgress has to
     * be assigned first, as both onPreExecute methods do.
     */
    private void showUpgradePDlg(){
        mUpgradePDlg = new ProgressDialogCompat(context);
        mUpgradePDlg.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
        mUpgradePDlg.setMessage(getString(R.string.upgrade_database));
        mUpgradePDlg.setCancelable(false);
        mUpgradePDlg.setProgress(0);
        mUpgradePDlg.setMax(maxProgress);
        mUpgradePDlg.show();
    }
    
    /**
     * Does nothing when the dialog was never created or is already hidden.
     */
    private void dismissUpgradePDlg(){
        if (mUpgradePDlg != null && mUpgradePDlg.isShowing()) {
            mUpgradePDlg.dismiss();
        }
    }
    
    /**
     * Created with the Looper of the thread that constructs InitWork; background tasks post
     * progress here so that mUpgradePDlg is only touched on that thread.
     */
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPGRADE_DATABASE_PRG:
                    if (mUpgradePDlg != null && mUpgradePDlg.isShowing()) {
                        // Turns the percentage back into steps of a bar whose max is maxProgress,
                        // e.g. 40 percent of 250 gives 100.
                        int progress = msg.arg1 * maxProgress / 100;
                        mUpgradePDlg.setProgress(progress);
                    }
                    logger.debug("progress is " + msg.arg1);
                    break;
            }
            
        }
    };
    
    /**
     * Marks that group indexes must be recomputed after the category table has been imported
     * again.
     */
    private void setUpdateGroupIndexPref(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("setting_update_group_index", true).commit();
    }
    
    /**
     * Rebuilds the local card database: deletes the current database, then imports cards with
     * their content, categories and relationships from the CardItem URIs, reporting through
     * handler. should_update_database is cleared in onPostExecute even when an
     * IllegalStateException stopped the import, so the rebuild is not retried.
     */
    class UpgradeDatabaseTask extends AsyncTask {
        
        @Override
        protected void onPreExecute() {
            // Bar size is the number of rows in the local card table, counted on the main thread
            // before the delete.
            maxProgress = getCamCard2xCount(true, context);
            showUpgradePDlg();
        }
        
        @Override
        protected Object doInBackground(Object... params) {
            try {
                // The delete comes first so the imports fill an empty database; an
                // IllegalStateException in any step skips the steps after it, but onPostExecute
                // still runs.
                ImportDbUtils.deleteCurrentDb(context);
                Uri cardTableUri = CardItem.CardItems.CONTENT_URI;
                Uri cardContentUri = CardItem.CardItems.CONTENT_CARD_INFORMATION_URI;
                ImportDbUtils.importCardTable(context, null, cardTableUri, cardContentUri, handler, MSG_UPGRADE_DATABASE_PRG);
                Uri cardCategoryUri = CardItem.CardItems.CONTENT_CARD_CATEGORY_URI;
                ImportDbUtils.importCardCategoryTable(context, null, cardCategoryUri, handler,
                        MSG_UPGRADE_DATABASE_PRG);
                setUpdateGroupIndexPref();
                Uri cardRelationUri = CardItem.CardItems.CONTENT_CARD_RELATIONSHIP_URI;
                ImportDbUtils.importCardRelationTable(context, null, cardRelationUri, handler, MSG_UPGRADE_DATABASE_PRG);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Object result) {
            try {
                dismissUpgradePDlg();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("should_update_database", false)
                    .commit();
            
        }
    }

    
    final private String getString(int id){
        return context.getString(id);
    }
    
    private static int getCamCard2xCount(boolean fromLocal, Context context) {
        int count = 0;
        Uri cardTableUri;
        if (fromLocal) {
            cardTableUri = CardItem.CardItems.CONTENT_URI;
        } else {
            cardTableUri = Uri.parse(CONTENT + CAMCARD_LITE_AUTHORITY + CARDS_TABLE_NAME);
        }
        
        Cursor cursor = context.getContentResolver().query(cardTableUri, new String[]{
                "_id"
        }, null, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }
    
    /**
     * Queries the category table only for the side effect of opening the database behind the
     * provider; the cursor is closed at once and any exception is printed and ignored.
     */
    private void enableDbUpgrade(){
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CardItem.CardItems.CONTENT_CARD_CATEGORY_URI, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.close();
        }
    }
    
    /**
     * Counts the lines of every .stat file in account folders under Const.CARD_FOLDER, giving the
     * number of progress steps moveImage41 will report. A folder qualifies when its name is
     * noaccount@default or all digits and equals an account_uid from the accounts table.
     * Const.BCR_IMG_SYNC_DIR is created here if missing.
     */
    private static int getNeedMoveImageCount(Context context) {
        int num = 0;
        File baseFile = new File(Const.CARD_FOLDER);
        File[] files = baseFile.listFiles(new FileFilter() {
            
            @Override
            public boolean accept(File pathname) {
                boolean isChose = false;
                if (!pathname.isFile()) {
                    String fileName = pathname.getName();
                    CardUtils.debug(TAG, "fileName=" + fileName);
                    if ("noaccount@default".equals(fileName)) {
                        isChose = true;
                    } else {
                        // The pattern [0-9]* has to match the whole name, e.g. 10234 qualifies but
                        // 10234a does not; an empty name also matches.
                        String regex = "[0-9]*";
                        Pattern pattern = Pattern.compile(regex);
                        Matcher match = pattern.matcher(fileName);
                        if (match.matches()) {
                            isChose = true;
                        }
                    }
                }
                return isChose;
            }
        });
        File syncImgesFile = new File(Const.BCR_IMG_SYNC_DIR);
        if (!syncImgesFile.exists()) {
            syncImgesFile.mkdirs();
        }
        Uri uri = CardContacts.Accounts.CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{
                "_id", "account_uid"
        }, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long aid = cursor.getLong(0);
                String userId = cursor.getString(1);
                // listFiles returns null when the base folder is missing or is not a readable
                // directory, and then nothing is counted.
                if (files != null) {
                    for (File file : files) {
                        String fileName = file.getName();
                        CardUtils.debug(TAG, "fileName=" + fileName);
                        if (userId.equals(fileName)) {
                            File[] jpgs = file.listFiles(new FileFilter() {

                                @Override
                                public boolean accept(File pathname) {
                                    boolean isChose = false;
                                    if (pathname.length() > 0 && pathname.getName().endsWith(".jpg")) {
                                        isChose = true;
                                    }
                                    return isChose;
                                }
                            });
                            File statFile = new File(file, ".stat");
                            if (statFile.exists()) {
                                BufferedReader reader = null;
                                try {
                                    // Opening and closing a stream first sends an unreadable .stat
                                    // file to the FileNotFoundException branch before the reader
                                    // is created.
                                    new FileInputStream(statFile).close();
                                    reader = new BufferedReader(new FileReader(statFile));
                                    String line = null;
                                    while ((line = reader.readLine()) != null) {
                                        // Every line counts, malformed or not, matching
                                        // moveImage41, which advances its counter for each line
                                        // whether or not it parses.
                                        num++;
                                    }
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    CardUtils.debug(TAG, "file is not find!");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    CardUtils.safeClose(reader);
                                }
                                
                            }
                        }
                    }
                }
            }
            cursor.close();
        }
        CardUtils.debug(TAG, "num=" + num);
        return num;
    }
    
    /**
     * Moves each account folder's images into Const.BCR_IMG_STORAGE_DIR and Const.BCR_IMG_SYNC_DIR
     * and records their sync state, using the folder's .stat file as the list of known images;
     * folders are chosen as in getNeedMoveImageCount. Progress goes to handler either as the raw
     * line count or as 90 plus a share of 10, depending on msg. Returns true once it runs to the
     * end.
     */
    private static boolean moveImage41(final Context context, final Handler handler, final int msg) {
        int num = 0;
        float step = 0;
        if (handler != null) {
            step = 10f / getNeedMoveImageCount(context);
        }
        BcrApplication bcrApp = (BcrApplication) context.getApplicationContext();
        BcrApplication.AccountState as = bcrApp.getCurrentAccount();
        File baseFile = new File(Const.CARD_FOLDER);
        File[] files = baseFile.listFiles(new FileFilter() {
            
            @Override
            public boolean accept(File pathname) {
                boolean isChose = false;
                if (!pathname.isFile()) {
                    String fileName = pathname.getName();
                    CardUtils.debug(TAG, "fileName=" + fileName);
                    if ("noaccount@default".equals(fileName)) {
                        isChose = true;
                    } else {
                        String regex = "[0-9]*";
                        Pattern pattern = Pattern.compile(regex);
                        Matcher match = pattern.matcher(fileName);
                        if (match.matches()) {
                            isChose = true;
                        }
                    }
                }
                return isChose;
            }
        });
        File syncImgesFile = new File(Const.BCR_IMG_SYNC_DIR);
        if (!syncImgesFile.exists()) {
            syncImgesFile.mkdirs();
        }
        Uri uri = CardContacts.Accounts.CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{
                "_id", "account_uid"
        }, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long aid = cursor.getLong(0);
                long save_aid = aid;
                String userId = cursor.getString(1);
                // Images under noaccount@default are recorded against the current account's id
                // when a user is logged in; otherwise they go to the folder's own account row.
                if ("noaccount@default".equals(userId) && !as.getUid().equals("noaccount@default")) {
                    save_aid = as.getId();
                }
                if (files != null) {
                    for (File file : files) {
                        String fileName = file.getName();
                        CardUtils.debug(TAG, "fileName=" + fileName);
                        if (userId.equals(fileName)) {
                            File[] jpgs = file.listFiles(new FileFilter() {

                                @Override
                                public boolean accept(File pathname) {
                                    boolean isChose = false;
                                    if (pathname.length() > 0 && pathname.getName().endsWith(".jpg")) {
                                        isChose = true;
                                    }
                                    return isChose;
                                }
                            });
                            // Maps file name to file for every non-empty .jpg; names found in
                            // .stat are removed as they are handled, so what remains afterwards
                            // are images the .stat file never listed.
                            HashMap<String, File> jpgMap = new HashMap<String, File>();
                            for (File jpg : jpgs) {
                                CardUtils.debug(TAG, "jpg=" + jpg.getName());
                                jpgMap.put(jpg.getName(), jpg);
                            }
                            File statFile = new File(file, ".stat");
                            if (statFile.exists()) {
                                BufferedReader reader = null;
                                try {
                                    new FileInputStream(statFile).close();
                                    reader = new BufferedReader(new FileReader(statFile));
                                    String line = null;
                                    while ((line = reader.readLine()) != null) {
                                        try {
                                            // Each line is name;revision;status;time with time in
                                            // seconds; a line with too few fields or non-numeric
                                            // values throws, is printed and skipped, but still
                                            // counts towards progress.
                                            String[] cs = line.split(";");
                                            String name = cs[0];
                                            int revision = Integer.parseInt(cs[1]);
                                            int status = Integer.parseInt(cs[2]);
                                            long time = Long.parseLong(cs[3]);
                                            CardUtils.debug(TAG, "name=" + name + "  revision=" + revision + "  status="
                                                    + status + "  time=" + time);
                                            CardUtils.debug(TAG, "name=" + name);
                                            // The CamCard_Image line carries the folder's
                                            // revision, written to data_revision2 of the account
                                            // row with this _id.
                                            if ("CamCard_Image".equals(name)) {
                                                ContentValues values = new ContentValues();
                                                values.put("data_revision2", revision);
                                                String where = "_id=" + aid;
                                                context.getContentResolver().update(uri, values, where, null);
                                            } else if (!TextUtils.isEmpty(name) && name.endsWith(".jpg")) {
                                                boolean isSave = true;
                                                File imgsFile = new File(Const.BCR_IMG_STORAGE_DIR, name);
                                                File syncFile = jpgMap.get(name);
                                                CardUtils.debug(TAG, "inner status=" + status);
                                                // Status 0: ensure a storage copy exists, then move
                                                // the folder's file into the sync directory.
                                                if (status == 0) {
                                                    if (syncFile != null && syncFile.exists() && !imgsFile.exists()) {
                                                        CardUtils.copyFile(syncFile, imgsFile);
                                                    }
                                                    if (syncFile != null && syncFile.exists()) {
                                                        syncFile.renameTo(new File(Const.BCR_IMG_SYNC_DIR + name));
                                                    }
                                                } else {
                                                    // Any other status: if the folder's file exists,
                                                    // copy it to storage when absent and move it into
                                                    // the sync directory; if not, copy an existing
                                                    // storage image into the sync directory, and when
                                                    // neither exists record nothing.
                                                    if (syncFile != null && syncFile.exists()) {
                                                        if (imgsFile.exists()) {
                                                            syncFile.renameTo(new File(Const.BCR_IMG_SYNC_DIR + name));
                                                        } else {
                                                            CardUtils.copyFile(syncFile, imgsFile);
                                                            syncFile.renameTo(new File(Const.BCR_IMG_SYNC_DIR + name));
                                                        }
                                                    } else {
                                                        if (imgsFile.exists()) {
                                                            CardUtils.copyFile(Const.BCR_IMG_STORAGE_DIR
                                                                    + name, Const.BCR_IMG_SYNC_DIR + name);
                                                        } else {
                                                            isSave = false;
                                                        }
                                                    }
                                                }
                                                // The sync record stores the time converted to
                                                // milliseconds and the save_aid chosen above.
                                                if (isSave) {
                                                    SyncUtil.ImageSyncOperation imgSync = new SyncUtil.ImageSyncOperation(context);
                                                    imgSync.saveSyncToLocal(name, status, time * 1000, revision,
                                                            save_aid);
                                                }
                                                jpgMap.remove(name);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        num++;
                                        if (handler != null) {
                                            // MSG_MOVE_IMAGE41 sends num unchanged, matching
                                            // UpGradeImgeMoveTask's bar whose max is the line
                                            // count; MSG_ID_MOVEIMAGE sends the 90 to 100
                                            // percentage that GetDatabaseTask's handler expects.
                                            if (msg == MSG_MOVE_IMAGE41) {
                                                handler.sendMessage(handler.obtainMessage(msg, num, 0));
                                            } else if (msg == MSG_ID_MOVEIMAGE) {
                                                handler.sendMessage(handler.obtainMessage(msg, 90
                                                        + (int) (step * num), 0));
                                            }
                                        }
                                    }
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    CardUtils.safeClose(reader);
                                }
                                // Images the .stat file did not list are copied to storage if
                                // absent, moved into the sync directory and recorded with status
                                // 1, revision 0 and the current time.
                                Set<Map.Entry<String, File>> set = jpgMap.entrySet();
                                Map.Entry<String, File> entry = null;
                                Iterator<Map.Entry<String, File>> iter = set.iterator();
                                while (iter.hasNext()) {
                                    entry = iter.next();
                                    String name = entry.getKey();
                                    CardUtils.debug(TAG, "key name=" + name);
                                    File f = entry.getValue();
                                    File toFile = new File(Const.BCR_IMG_STORAGE_DIR + name);
                                    if (!toFile.exists()) {
                                        try {
                                            CardUtils.copyFile(f, toFile);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    f.renameTo(new File(Const.BCR_IMG_SYNC_DIR + name));
                                    SyncUtil.ImageSyncOperation imgSync = new SyncUtil.ImageSyncOperation(context);
                                    imgSync.saveSyncToLocal(name, 1, System.currentTimeMillis(), 0, save_aid);
                                    
                                }
                                // With .stat gone, a later count or move finds no lines for this
                                // folder and does not process its list again.
                                statFile.delete();
                            }
                        }
                    }
                }
            }
            cursor.close();
        }
        return true;
    }
    
    /**
     * Offers once to import data from the Lite package when running under another package name
     * with app.getVersion() non-zero and either Lite database file present. Yes starts
     * GetDatabaseTask, which sets setting_import_database when it finishes; No sets it at once.
     * When neither file exists nothing is stored, so the check repeats on later calls.
     */
    public static void importDatabase(final Context context, final UpdateDatabaseInterface updateDatabaseInterface) {
        CardUtils.debug(TAG, "importDatabase!");
        boolean setting_import_database = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "setting_import_database", false);
        if (!setting_import_database) {
            final File dbPath = new File(CardUtils.getUserPath(context) + CARD_HOLDER_DB_OLD);
            final File newDbPath = new File(CardUtils.getUserPath(context) + CARD_HOLDER_DB_NEW);
            BcrApplication app = (BcrApplication) context.getApplicationContext();
            if (!"com.pelrofen.BCRLite".equals(context.getPackageName()) && app.getVersion() != 0) {
                if (newDbPath.exists() || dbPath.exists()) {
                    DialogHelper.Builder builder = new DialogHelper.Builder(context)
                            .setTitle(R.string.import_title)
                            .setMessage(R.string.c_import_data_from_free_tips)
                            .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        GetDatabaseTask gdt = new GetDatabaseTask(context);
                                        boolean isNewDb = isCamCardLite3x(context);
                                        gdt.setmUpdateDatabaseInterface(updateDatabaseInterface);
                                        // The new layout is read only when the Lite version code
                                        // is above 25 and the new camcard.db file exists;
                                        // otherwise the old tables are read.
                                        if (isNewDb) {
                                            if (newDbPath.exists()) {
                                                gdt.setImportDbVersion(true);
                                            } else {
                                                gdt.setImportDbVersion(false);
                                            }
                                        } else {
                                            gdt.setImportDbVersion(false);
                                        }
                                        gdt.execute();
                                    } catch (SQLiteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                                
                                public void onClick(DialogInterface dialog, int which) {
                                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                                            .putBoolean("setting_import_database", true).commit();
                                }
                            });
                    DialogHelper alertdialog = builder.create();
                    alertdialog.show();
                }
            }
        } else {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("setting_import_database", true).commit();
        }
    
    }
    
    /**
     * Reports whether the installed Lite package has a version code above 25, e.g. 26 gives true
     * and 25 gives false; a missing package gives false.
     */
    public static boolean isCamCardLite3x(Context context){
        PackageManager pkgManager = context.getPackageManager();
        boolean isNewDb = false;
        try {
            PackageInfo pkgInfo = pkgManager.getPackageInfo("com.pelrofen.BCRLite",
                    65536);
            if (pkgInfo.versionCode > 25) {
                isNewDb = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            isNewDb = false;
        }
        return isNewDb;
    }
    
    /**
     * Replaces the local database with the Lite package's data read through its content provider,
     * in the new or old table layout chosen by setImportDbVersion, which has to be called before
     * execute. Progress arrives in handler as percentages of progress, the Lite card count.
     */
    public static class GetDatabaseTask extends AsyncTask<Void, Void, Void> {
        
        ProgressDialogCompat mProgressDialog;
        static final int MSG_IMPORT_DATA = 812;
        private Context context;
        private boolean isNewDatabase = false;
        private UpdateDatabaseInterface mUpdateDatabaseInterface;
        /**
         * Max of the progress bar; stays 100 when the card count query returns null.
         */
        int progress = 100;
        
        public GetDatabaseTask(Context c) {
            context = c;
        }
        
        public void setImportDbVersion(boolean isNew) {
            isNewDatabase = isNew;
        }
        
        public void setmUpdateDatabaseInterface(UpdateDatabaseInterface updateDatabaseInterface) {
            mUpdateDatabaseInterface = updateDatabaseInterface;
        }
        
        @Override
        protected void onPreExecute() {
            if (null == mProgressDialog) {
                mProgressDialog = new ProgressDialogCompat(context);
                mProgressDialog.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
                mProgressDialog.setMessage(context.getString(R.string.import_ing));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgress(0);
            }
            if (isNewDatabase) {
                Uri cardTableUri = Uri.parse(CONTENT + CAMCARD_LITE_AUTHORITY_NEW + CARDS_TABLE_NAME);
                Cursor cursor = context.getContentResolver().query(cardTableUri, new String[]{
                        "_id"
                }, null, null, null);
                if (cursor != null) {
                    progress = cursor.getCount();
                    cursor.close();
                }
            } else {
                progress = getCamCard2xCount(false, context);
            }
            mProgressDialog.setMax(progress);
            mProgressDialog.show();
            
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            // The local database is deleted before either import path runs.
            ImportDbUtils.deleteCurrentDb(context);
            if (isNewDatabase) {
                Uri accountsUri = Uri.parse(CONTENT + CAMCARD_LITE_AUTHORITY_NEW + ACCOUNT_TABLE_NAME);
                // Local accounts are cleared and replaced by the Lite accounts; updateAccounts4x
                // returns an account id, and the application's current account is refreshed before
                // the cards are imported.
                context.getContentResolver().delete(CardContacts.Accounts.CONTENT_URI, null, null);
                ImportDbUtils.importAccountTable(context, accountsUri, null, 0);
                long dAccountId = ImportDbUtils.updateAccounts4x(context);
                BcrApplication bcrApp = (BcrApplication) context.getApplicationContext();
                bcrApp.updateCurrentAccount();
                // 导入数据
                Uri cardTableUri = Uri.parse(CONTENT + CAMCARD_LITE_AUTHORITY_NEW + CARDS_TABLE_NAME_NEW);
                Uri cardContentUri = Uri.parse(CONTENT + CAMCARD_LITE_AUTHORITY_NEW + CARDS_CONTENT_TABLE_NAME_NEW);
                ImportDbUtils.importCardTableNew(context, cardTableUri, cardContentUri, handler, MSG_IMPORT_DATA);
                Uri cardCategoryUri = Uri.parse(CONTENT + CAMCARD_LITE_AUTHORITY_NEW + CARDS_CATEGORY_TABLE_NAME_NEW);
                
                ImportDbUtils.importCardCategoryTableNew(context, cardCategoryUri, handler, MSG_IMPORT_DATA);
                
                // Cards are reassigned to that account only when a positive id came back.
                if (dAccountId > 0) {
                    ImportDbUtils.updateCardAccounts(context, dAccountId);
                }
                
                Uri cardRelationUri = Uri.parse(CONTENT + CAMCARD_LITE_AUTHORITY_NEW + CARDS_RELATION_TABLE_NAME_NEW);
                ImportDbUtils.importCardRelationTableNew(context, cardRelationUri, handler, MSG_IMPORT_DATA);
                Uri filesyncUri = Uri.parse(CONTENT + CAMCARD_LITE_AUTHORITY_NEW + "/filesyncstate");
                ImportDbUtils.importFileSyncTable(context, filesyncUri, handler, MSG_IMPORT_DATA);
                // The image move runs after all table imports and reports the last 90 to 100
                // percent.
                moveImage41(context, handler, MSG_ID_MOVEIMAGE); 
            } else {
                Uri cardTableUri = Uri.parse(CONTENT + CAMCARD_LITE_AUTHORITY + CARDS_TABLE_NAME);
                Uri cardContentUri = Uri.parse(CONTENT + CAMCARD_LITE_AUTHORITY + CARDS_CONTENT_TABLE_NAME);
                ImportDbUtils.importCardTable(context, null, cardTableUri, cardContentUri, handler, MSG_IMPORT_DATA);
                Uri cardCategoryUri = Uri.parse(CONTENT + CAMCARD_LITE_AUTHORITY + CARDS_CATEGORY_TABLE_NAME);
                ImportDbUtils.importCardCategoryTable(context, null, cardCategoryUri, handler, MSG_IMPORT_DATA);
                Uri cardRelationUri = Uri.parse(CONTENT + CAMCARD_LITE_AUTHORITY + CARDS_RELATION_TABLE_NAME);
                ImportDbUtils.importCardRelationTable(context, null, cardRelationUri, handler, MSG_IMPORT_DATA);
            }
            
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Both layouts leave the group-index flag set so indexes are recomputed.
            sp.edit().putBoolean("setting_update_group_index", true).commit();
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            try {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("setting_import_database", true).commit();
            // The listener learns which layout was imported.
            if (mUpdateDatabaseInterface != null) {
                mUpdateDatabaseInterface.onFinished(isNewDatabase);
            }
        }
        
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_IMPORT_DATA:
                    case MSG_ID_MOVEIMAGE:
                        // arg1 is a percentage of progress, e.g. 92 on a 50-card bar sets step 46.
                        int prg = msg.arg1 * progress / 100;
                        mProgressDialog.setProgress(prg);
                        break;
                    default:
                        break;
                }
                
            }
            
        };
        
    }
    
    /**
     * Runs moveImage41 with a bar whose max is the total .stat line count and whose progress is
     * the raw number of lines handled. The dialog cannot be cancelled while the move runs; on
     * success the flag that init reads is cleared so the move does not repeat.
     */
    class UpGradeImgeMoveTask extends AsyncTask<Void, Integer, Boolean> {
        
        private Context mContext;
        private ProgressDialogCompat mProgressDlg;
        Handler mHalder;
        
        public UpGradeImgeMoveTask(Context context) {
            mContext = context;
            // Uses the Looper of the thread constructing the task, which is the thread init runs
            // on, and forwards line counts to the dialog only while it is showing.
            mHalder = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    int what = msg.what;
                    if (what == MSG_MOVE_IMAGE41) {
                        int step = msg.arg1;
                        CardUtils.debug(TAG, "step=" + step);
                        if (mProgressDlg.isShowing()) {
                            mProgressDlg.setProgress(step);
                        }
                        
                    }
                }
            };
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDlg = new ProgressDialogCompat(mContext);
            mProgressDlg.setMessage(mContext.getString(R.string.a_msg_upgrade_notice));
            // Counting here on the main thread also creates the sync directory if it is missing.
            int num = getNeedMoveImageCount(mContext);
            mProgressDlg.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
            mProgressDlg.setProgress(0);
            mProgressDlg.setMax(num);
            mProgressDlg.setCancelable(false);
            mProgressDlg.show();
        }
        
        @Override
        protected Boolean doInBackground(Void... arg0) {
            return moveImage41(mContext, mHalder, MSG_MOVE_IMAGE41);
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mProgressDlg.setCancelable(true);
            mProgressDlg.dismiss();
            if (result) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                sp.edit()
                        .putBoolean("setting_camcard40_to_camcard41", false).commit();
            }
        }
    }

}
