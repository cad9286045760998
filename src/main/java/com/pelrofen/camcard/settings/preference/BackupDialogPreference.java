/*
 * Backs up the card database and its card images to a new timestamped folder on external storage
 * when this settings entry is clicked. A click checks storage and asks for confirmation.
 * Confirming stops a background service and runs ExportDatabaseTask, which calls
 * writeBackupDatabase on a worker thread. That method copies the app database through a DES/CFB8
 * cipher, decrypts the copy into a temporary file and compares four row counts against counts
 * cached from the provider just before. Only if they match does it write a small key/value file
 * and zip the images; otherwise it deletes the encrypted copy. Progress and toasts reach the UI
 * through mHandler, and the steps share state in fields: the cached counts, selectedFile and
 * maxProgress.
 */
package com.pelrofen.camcard.settings.preference;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.Toast;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.BCRService;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.ImportDbUtils;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CamCardProvider;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Assumes the Context is an Activity whose Application is BcrApplication; init and several helpers
 * cast to both types and would throw ClassCastException otherwise.
 */
public class BackupDialogPreference extends Preference {
    private static final String TAG = "BackupDialogPreference";
    private static final String PREFERENCES = "preferences";
    private static final String CAMCARD_ALGORITHM = "DES";
    /**
     * CFB8 with NoPadding encrypts one byte at a time, so the encrypted copy has exactly the same
     * length as the source database and needs no padding on decryption.
     */
    private static final String CAMCARD_TRANSFORM = "DES/CFB8/NoPadding";
    private static final String CAMCARD_DB_ENCODE30 = "camcard_cipher";
    private static final String CAMCARD_ZIP = "camcard.zip";
    /**
     * Fixed temporary location for the decrypted check copy; isExportDBOk deletes it once the
     * counts are read.
     */
    private static final String CAMCARD_DB_DECODE_FILE30 = Const.CARD_FOLDER + "decode_camcard.db";//解密后的数据库路径    
    /**
     * The same array is used both as key material and as the IV, in both copyFileWithCipher and
     * decodeCamCardDB, which is what lets the decrypted copy match the source.
     */
    private static final byte[] KEY = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };//用于加解密的密钥
    static Logger logger = Log4A.getLogger(TAG);
    /**
     * Built once in init and reused for every export; its maximum is reset from the card count in
     * onPreExecute each time.
     */
    private ProgressDialogCompat expDlg;
    /**
     * Path of the decrypted database, set only when decodeCamCardDB finishes; isExportDBOk opens
     * the database at this path.
     */
    private String selectedFile;

    public BackupDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors need init because the click listener and progress dialog are set up
        // there, not in XML.
        init();

    }

    public BackupDialogPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    /** 
     * 检查SD卡当前挂载状态
     */  
    private boolean checkSDcardStatus() {  
        // The checks run in a fixed order and stop at the first failure, so at most one toast is
        // posted: read-only first, then not mounted, then too little space. Posting through
        // mHandler lets writeBackupDatabase call this from doInBackground and still show the toast
        // on the handler's thread.
        boolean success = true;  
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)){  
            mHandler.sendMessage(Message.obtain(mHandler, MSG_SDCARD_READ_ONLY, 0, 0));  
            success = false;  
        }  
        
        if(success && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  
            mHandler.sendMessage(Message.obtain(mHandler, MSG_SDCARD_FAILED, 0, 0));  
            success = false;  
        }  
        
        // Passing isCamCard40=true selects the branch that sizes the backup from the provider's
        // card count; the path and accountId arguments are ignored on that branch.
        if(success && !isSDcardHasEnougpSpace(null, true, true, -1)){
            mHandler.sendMessage(Message.obtain(mHandler, MSG_SDCARD_FULL, 0, 0));
            success = false;
        }
        
        return success;  
    }  

    /**
     * Streams src into dst in 1 KB chunks through DES encryption, writing via
     * ISEncryptFile.FileOutputStream. Key-spec and IV errors are only printed, so dst is left as
     * created, while I/O, key and algorithm errors propagate to writeBackupDatabase's catch.
     */
    private void copyFileWithCipher(File src, File dst) throws NoSuchAlgorithmException, 
    NoSuchPaddingException, IOException, InvalidKeyException{
        Cipher cipher = Cipher.getInstance(CAMCARD_TRANSFORM);
        DESKeySpec ks = new DESKeySpec(KEY);
        SecretKeyFactory skf = SecretKeyFactory.getInstance(CAMCARD_ALGORITHM);
        SecretKey key;

        try {
            key = skf.generateSecret(ks);
            // Decryption in decodeCamCardDB uses this identical setup, so a round trip reproduces
            // the original bytes exactly.
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(KEY));
            CipherOutputStream cos = 
                new CipherOutputStream(new ISEncryptFile.FileOutputStream(dst), cipher);
            FileInputStream fis = new FileInputStream(src);

            byte[] data = new byte[1024];
            int sumLen = 0;
            int len = 0;
            len = fis.read(data);
            while(len != -1){
                cos.write(data, 0, len);
                sumLen += len;
                len = fis.read(data);
            }
            cos.flush();
            fis.close();
            // Closing the CipherOutputStream runs the cipher's final step, so it must be closed
            // for the last bytes to reach dst.
            cos.close();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts the encrypted backup at desFile into CAMCARD_DB_DECODE_FILE30 and records that path
     * in selectedFile. Returns null when the file is missing, is zero bytes long, or any exception
     * occurs. writeBackupDatabase ignores the return value and relies on selectedFile instead.
     */
    private String decodeCamCardDB(String desFile) {
        try {
            File test = new File(desFile);
            // An empty or absent file is rejected before any cipher work, leaving selectedFile
            // untouched.
            if (!test.exists() || test.length() < 1) {
                return null;
            }

            Cipher cipher = Cipher.getInstance(CAMCARD_TRANSFORM);
            DESKeySpec ks;
            ks = new DESKeySpec(KEY);
            SecretKeyFactory skf;
            skf = SecretKeyFactory.getInstance(CAMCARD_ALGORITHM);
            SecretKey key;
            try {
                key = skf.generateSecret(ks);
                // A failure to build the key or initialise the cipher is only printed; execution
                // continues into the stream copy with the cipher as it stands.
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(KEY));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ISEncryptFile.FileOutputStream outputStream = null;
            outputStream = new ISEncryptFile.FileOutputStream(CAMCARD_DB_DECODE_FILE30);
            CipherInputStream inputStreamcis = new CipherInputStream(new FileInputStream(desFile), cipher);
            byte[] data = new byte[1024];
            int length = inputStreamcis.read(data);
            while (length != -1) {
                outputStream.write(data, 0, length);
                length = inputStreamcis.read(data);
            }
            outputStream.flush();
            outputStream.close();
            inputStreamcis.close();
            // Stored in the field because isExportDBOk reads the path from there rather than
            // taking a parameter.
            selectedFile = CAMCARD_DB_DECODE_FILE30;
            return selectedFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Counts groups either in a database file or through the provider. With isCamCard30 true, the
     * accountId argument is used as the database file path, as isExportDBOk passes selectedFile,
     * and only rows of the current account with sync_state other than 2 count. Otherwise every
     * provider Groups row counts. An SQLiteException is printed and the count stays 0.
     */
    private int getCardCateCount(boolean isCamCard30, String accountId) {
        int count = 0;
        try {
            if(isCamCard30){
                // openOrCreateDatabase creates an empty database if the path does not exist;
                // querying a missing table then throws SQLiteException, which yields 0.
                SQLiteDatabase openOrCreateDatabase = SQLiteDatabase.openOrCreateDatabase(accountId, null);
                Cursor cursor = null;

                // The account filter uses the app's current account id, read from BcrApplication,
                // not from the file being counted.
                BcrApplication bcrApp = (BcrApplication) ((Activity) getContext()).getApplication();
                long aid = bcrApp.getCurrentAccountId();
                cursor = openOrCreateDatabase.query("groups",
                        new String[] { "_id" }, "sync_account_id = " + aid + " AND sync_state!=2",
                        null, null, null, null);

                if (cursor != null) {
                    count = cursor.getCount();
                    cursor.close();        
                }
                if (openOrCreateDatabase != null) {
                    openOrCreateDatabase.close();
                }
            }else{
                Cursor cardCateCursor = getContext().getContentResolver().query(
                        CardContacts.Groups.CONTENT_URI, new String[] { "_id" }, null, null, null);
                if (cardCateCursor != null) {
                    count = cardCateCursor.getCount();
                    cardCateCursor.close();
                    cardCateCursor = null;
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Same two-source pattern as getCardCateCount, counting contacts_data rows with no account or
     * sync_state filter in the file case, and CardContent rows through the provider.
     */
    private int getCardContentCount(boolean isCamCard30, String accountId) {
        int count = 0;
        try {
            if(isCamCard30){
                SQLiteDatabase openOrCreateDatabase = SQLiteDatabase.openOrCreateDatabase(accountId, null);
                Cursor cursor = null;
                cursor = openOrCreateDatabase.query("contacts_data", new String[] { "_id" }, null, null,
                        null, null, null);

                if (cursor != null) {
                    count = cursor.getCount();
                    cursor.close();        
                }
                if (openOrCreateDatabase != null) {
                    openOrCreateDatabase.close();
                }
            }else{
                Cursor cardInfoCursor = getContext().getContentResolver().query(
                        CardContacts.CardContent.CONTENT_URI, new String[] { "_id" }, null, null, null);
                if (cardInfoCursor != null) {
                    count = cardInfoCursor.getCount();
                    cardInfoCursor.close();
                    cardInfoCursor = null;
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Same pattern again for relationship rows, selected by contact_id; no filter in either
     * branch.
     */
    private int getCardRelateCount(boolean isCamCard30, String accountId) {
        int count = 0;
        try {
            if(isCamCard30){
                SQLiteDatabase openOrCreateDatabase = SQLiteDatabase.openOrCreateDatabase(accountId, null);
                Cursor cursor = null;
                cursor = openOrCreateDatabase.query("relationship", new String[] { "contact_id" }, null, null,
                        null, null, null);

                if (cursor != null) {
                    count = cursor.getCount();
                    cursor.close();        
                }
                if (openOrCreateDatabase != null) {
                    openOrCreateDatabase.close();
                }
            }else{
                Cursor cardRelateCursor = getContext().getContentResolver().query(
                        CardContacts.CardRelation.CONTENT_URI, new String[] { "contact_id" }, null, null, null);
                if (cardRelateCursor != null) {
                    count = cardRelateCursor.getCount();
                    cardRelateCursor.close();
                    cardRelateCursor = null;
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Counts cards. The file branch keeps only rows of the current account with sync_state other
     * than 2, while the provider branch counts every CardTable row. This count feeds the empty
     * check, the folder name, the progress maximum, the space estimate and the export
     * verification.
     */
    private int getCardTableCount(boolean isCamCard30, String accountId) {
        int count = 0;
        try {
            if(isCamCard30){
                SQLiteDatabase openOrCreateDatabase = SQLiteDatabase.openOrCreateDatabase(accountId, null);
                Cursor cursor = null;

                BcrApplication bcrApp = (BcrApplication) ((Activity) getContext()).getApplication();
                long aid = bcrApp.getCurrentAccountId();
                cursor = openOrCreateDatabase.query("contacts", new String[] { "_id" },
                        "sync_state!=2 AND sync_account_id=" + aid, null, null, null, null);

                if (cursor != null) {
                    count = cursor.getCount();
                    cursor.close();        
                }
                if (openOrCreateDatabase != null) {
                    openOrCreateDatabase.close();
                }
            }else{
                Cursor cardTableCursor = getContext().getContentResolver().query(
                        CardContacts.CardTable.CONTENT_URI, new String[] { "_id" }, null, null, null);
                if (cardTableCursor != null) {
                    count = cardTableCursor.getCount();
                    cardTableCursor.close();
                    cardTableCursor = null;
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Live provider counts cached by getExportDBInfo; isExportDBOk compares the decrypted copy
     * against these, so they must be filled earlier in the same export.
     */
    private int cardTableCount = 0;
    private int cardInfoCount = 0;
    private int cardCateCount = 0;
    private int cardRelateCount = 0;
    /**
     * Resolves an image path for zipping. An existing pathName is returned as is. Otherwise its
     * file name is moved under Const.BCR_IMG_SYNC_DIR, and if that is also absent, trimCardPath is
     * copied into the sync directory under CardUtils.parseFileName's name and that path is
     * returned. The result is null for a null or blank pathName, a null uid, a blank uid, or a
     * path with no "/" after position 0.
     */
    private String getChangedFileName(String pathName, String uid, String trimCardPath){
        String file = null;
        if (pathName != null && pathName.trim().length() > 0 && uid != null) {
            File dstFile = new File(pathName);
            if (dstFile.exists()) {
                file = pathName;
            } else {
                int index = pathName.lastIndexOf("/");
                if (index > 0 && uid.trim().length() > 0) {
                    // The substring starts at the slash, so the name keeps its leading "/"; for
                    // example "/x/y/123.jpg" yields "/123.jpg", which is appended directly to the
                    // sync directory.
                    String fileName = pathName.substring(index, pathName.length());
                    file = Const.BCR_IMG_SYNC_DIR + fileName;
                }
                if (file != null && trimCardPath != null) {
                    File destFile = new File(file);
                    if (!destFile.exists()) {
                        index = trimCardPath.lastIndexOf("/");
                        if (index > 0 && uid.trim().length() > 0) {
                            file = Const.BCR_IMG_SYNC_DIR +
                                    CardUtils.parseFileName(trimCardPath);
                            // The copy happens during resolution, so an export can write a file
                            // into the sync directory before zipping it.
                            CardUtils.copyFile(trimCardPath, file);
                        }
                    }
                }
            }
        }
        return file;
    }

    /**
     * Builds year-month-day-hour-minute-second joined by "-" without zero padding, adding 1 to the
     * month because Calendar.MONTH counts from 0; a time of 9:07:03 ends the name with "-9-7-3".
     */
    private String getDateAsName() {
        Calendar c = Calendar.getInstance();
        StringBuilder sb = new StringBuilder();
        sb.append(c.get(Calendar.YEAR)).append("-")
        .append(c.get(Calendar.MONTH) + 1).append("-")
        .append(c.get(Calendar.DAY_OF_MONTH)).append("-")
        .append(c.get(Calendar.HOUR_OF_DAY)).append("-")
        .append(c.get(Calendar.MINUTE)).append("-")
        .append(c.get(Calendar.SECOND));

        return sb.toString();
    }

    /**
     * Snapshots the four provider counts just before the database file is copied, so the copy is
     * checked against the same moment.
     */
    private void getExportDBInfo() {
        cardTableCount = getCardTableCount(false, null);
        cardInfoCount = getCardContentCount(false, null);
        cardCateCount = getCardCateCount(false, null);
        cardRelateCount = getCardRelateCount(false, null);
    }

    /**
     * Enables the entry only when BcrApplication reports an SD card, falling back to enabled if
     * the application is null. Installs the click handler and builds the reusable progress dialog.
     */
    void init() {
        boolean bSdCardExistance = true;
        BcrApplication bcr = (BcrApplication)((Activity)getContext()).getApplication();
        if (bcr != null) {
            bSdCardExistance = bcr.getSdCardStatus();
        }
        setEnabled(bSdCardExistance);
        
        setOnPreferenceClickListener(new OnPreferenceClickListener() {         
            @Override
            public boolean onPreferenceClick(Preference preference) {
                logger.debug("export");
                if(!checkSDcardStatus()){
                    // Returning true consumes the click even on failure; checkSDcardStatus has
                    // already posted the matching toast.
                    return true;
                }
                
                if (!isCamCardEmpty()) {
                    DialogHelper.Builder builder = new DialogHelper.Builder(getContext());
                    builder.setTitle(R.string.dlg_title);
                    builder.setMessage(R.string.a_msg_take_some_time_to_export);
                    builder.setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Asks the running service to stop before the task starts; the
                                    // task is created fresh each time because an AsyncTask can
                                    // execute only once.
                                    killBCRService();
                                    ExportDatabaseTask edt = new ExportDatabaseTask();
                                    edt.execute();
                                }
                            });
                    builder.setNegativeButton(R.string.button_cancel, null);
                    builder.create().show();
                } else {
                    Toast.makeText(getContext(),
                            R.string.a_msg_no_data_in_cardholder, Toast.LENGTH_LONG).show();
                }

                return true;
            }
        });
        expDlg = new ProgressDialogCompat(getContext());
        expDlg.setTitle(getContext().getString(R.string.exporting));
        expDlg.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
        expDlg.setCancelable(false);
        expDlg.setProgress(0);
        expDlg.setMax(100);
    }

    /**
     * Data counts as present when there is at least one card or more than one group. For example,
     * 0 cards and 1 group is treated as empty and only the no-data toast is shown.
     */
    private boolean isCamCardEmpty() {
        boolean bEmpty = true;
        int cardCount = getCardTableCount(false, null);
        int cardCateCount = getCardCateCount(false, null);
        if (cardCount > 0 || cardCateCount > 1) {
            bEmpty = false;
        }
        return bEmpty;
    }

    /**
     * All four counts read from the decrypted copy must equal the cached live counts for the
     * export to pass. The decrypted temporary file is deleted whatever the outcome, and the
     * comparison is always logged at error level.
     */
    private boolean isExportDBOk() {
        int decodeCardTableCount = getCardTableCount(true,selectedFile);
        int decodeCardInfoCount = getCardContentCount(true,selectedFile);
        int decodeCardCateCount = getCardCateCount(true,selectedFile);
        int decodeCardRelateCount = getCardRelateCount(true,selectedFile);
        boolean isOk = false;
        if(decodeCardTableCount == cardTableCount &&
                decodeCardInfoCount == cardInfoCount &&
                decodeCardCateCount == cardCateCount &&
                decodeCardRelateCount ==cardRelateCount){
            isOk = true;
        }
        File f = new File(CAMCARD_DB_DECODE_FILE30);
        if(f.exists()){
            f.delete();
        }
        logger.error(" isExportDBOk "+isOk+" decodeCardTableCount="+decodeCardTableCount +
                " decodeCardInfoCount=" + decodeCardInfoCount+
                " decodeCardCateCount="+ decodeCardCateCount+
                " decodeCardRelateCount="+decodeCardRelateCount+
                " \n cardTableCount="+cardTableCount +
                " cardInfoCount=" + cardInfoCount+
                " cardCateCount="+ cardCateCount+
                " cardRelateCount="+cardRelateCount);
        return isOk;
    }

    /**
     * Estimates the backup size as 500 KB per card and compares it with free bytes, computed as
     * block size times available blocks. For example, 10 cards need 5,120,000 bytes, and free
     * space must be strictly greater. The 500L literal keeps the product in long arithmetic.
     * Returns false when storage is not mounted.
     */
    private boolean isSDcardHasEnougpSpace(String path, boolean isCamCard40, boolean isCamCard30, long accountId){
        String state = Environment.getExternalStorageState();
        boolean enoughSpace = false;
        if (!Environment.MEDIA_MOUNTED.equals(state)) {//不存在SD卡的处理
            enoughSpace = false;
        }
        else{
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            long availSize = blockSize * availCount;//sdcard余量
            long needSpace = 0;

            if(isCamCard40){
                Cursor cardTableCursor = getContext().getContentResolver().query(
                        CardContacts.CardTable.CONTENT_URI, new String[] { "_id" }, null, null, null);
                if (cardTableCursor != null) { 
                    needSpace = cardTableCursor.getCount() * 500L * 1024;
                    cardTableCursor.close();
                    cardTableCursor = null;
                }
            }else{
                SQLiteDatabase openOrCreateDatabase = SQLiteDatabase.openOrCreateDatabase(sdcardDir, null);

                if(isCamCard30){
                    // The account is looked up from the database only for 0 or negatives other
                    // than -1; -1 is kept as given.
                    if(accountId != -1 && accountId <= 0){
                        accountId = ImportDbUtils.getCurrenAccountIdFromDb(getContext(), openOrCreateDatabase);
                    }
                    Cursor cursor = openOrCreateDatabase.query("contacts", new String[] { "_id" },
                            "sync_state!=2 AND sync_account_id=" + accountId, null, null, null, null);

                    if (cursor != null) {
                        needSpace = cursor.getCount() * 500L * 1024;
                        cursor.close();
                        cursor = null;
                    } 

                }else{
                    Cursor cardTableCursor = openOrCreateDatabase.query(SD_CARDS_TABLE_NAME, 
                            new String[] { "_id" }, null, null, null, null, null);

                    if (cardTableCursor != null) {
                        needSpace = cardTableCursor.getCount() * 500L * 1024;
                        cardTableCursor.close();
                        cardTableCursor = null;
                    }
                }
            }

            if(availSize > needSpace){
                enoughSpace = true;
            }
        }

        return enoughSpace;
    }

    /**
     * Sends a kill request through an intent extra only when BCRService reports itself running;
     * nothing is sent otherwise.
     */
    private void killBCRService() {
        if (BCRService.isRunning) {
            Intent serviceIntent = new Intent(getContext(), BCRService.class);
            serviceIntent.putExtra("BCRService.killService", true);
            getContext().startService(serviceIntent);
        }
    }

    private final int EXPORT_DLG = 1;

    /**
     * For EXPORT_DLG, syncs the dialog maximum with maxProgress and returns true; any other id
     * returns false and leaves the dialog untouched.
     */
    public boolean onPrepareDialog(int id, Dialog dialog) {
        boolean ret = false;
        switch (id) {
        case EXPORT_DLG:
            if (expDlg != null) {
                expDlg.setMax(maxProgress);
            }
            ret = true;
            break;
        }
        return ret;
    }

    /**
     * Writes newline-separated "key:value" lines. The password line is written only when one is
     * stored, the card count line always, and Account_ID only for a positive id. For example, 12
     * cards and account 5 with no password give "camcard_card_num:12" and "Account_ID:5".
     * Exceptions are printed, and a partly written file may remain.
     */
    private void savePreferenceXml(String filePath) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        BcrApplication app = (BcrApplication) ((Activity) getContext()).getApplication();
        long aid = app.getCurrentAccountId();

        String pwd = sharedPreferences.getString("cardHolder_Password", null);
        ISEncryptFile.FileOutputStream output;
        if (filePath != null) {
            try {
                output = new ISEncryptFile.FileOutputStream(filePath);
                if (pwd != null) {
                    String passWord = "cardHolder_Password:" + pwd + "\n";
                    // getBytes uses the platform default charset.
                    output.write(passWord.getBytes());
                }
                int count = getCardTableCount(false, null);
                String cardNum = "camcard_card_num:" + count + "\n";
                output.write(cardNum.getBytes());
                if(aid > 0){
                    output.write(("Account_ID:" + aid + "\n").getBytes());
                }
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Handler message codes; they must stay distinct from SHOW_EXPORT_TOAST (3) and
     * MSG_SHOW_EXPORT_PRG (10) because handleMessage switches on them.
     */
    private final int MSG_MAKE_DIR_FAILED = 7;
    private final int MSG_SDCARD_FAILED = 5;
    private final int MSG_SDCARD_FULL = 9;
    private final int MSG_SDCARD_READ_ONLY = 6;

    private final String APP_DB_PATH = "/databases/card_holder.db";
    private final String APP_DB_PATH_PRE = "/data/data/";
    /**
     * Appended to the user path and package name to locate the database that writeBackupDatabase
     * encrypts.
     */
    private final String APP_DB_PATH30 = "/databases/camcard.db";

    /**
     * Table counted only on the space check's branch where both version flags are false.
     */
    private final String SD_CARDS_TABLE_NAME = "intsigcards";
    /**
     * The database phase fills progress to 20 percent; images then share the remaining 80, so a
     * full run ends near 100.
     */
    private final int PRG_EXPORT_DB = 20;//进度条到20%时导出数据库完毕.
    private final int PRG_ZIP_CARD_IMGS = 80;//导出图片占进度条的80%.    
    /**
     * Created with the no-argument Handler constructor, so it runs on the thread that built the
     * preference; worker code posts codes here to show toasts and move the dialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SHOW_EXPORT_TOAST:
                Toast.makeText(getContext(), R.string.export_finish,
                        Toast.LENGTH_LONG).show();
                break;
            case MSG_SDCARD_FAILED:
                Toast.makeText(getContext(), R.string.sdcard_failed,
                        Toast.LENGTH_LONG).show();
                break;
            case MSG_SDCARD_READ_ONLY:
                Toast.makeText(getContext(), R.string.sdcard_read_only,
                        Toast.LENGTH_LONG).show();
                break;
            case MSG_MAKE_DIR_FAILED:
                Toast.makeText(getContext(), R.string.make_dir_failed,
                        Toast.LENGTH_LONG).show();
                break;
            case MSG_SHOW_EXPORT_PRG:
                if (expDlg != null) {
                    if (expDlg.isShowing()) {
                        int per = msg.arg1;                        
                        // msg.arg1 is a percentage scaled to the dialog maximum, which is the card
                        // count. For example, 60 percent with maxProgress 50 gives 30. Multiplying
                        // before dividing keeps the precision of integer arithmetic.
                        int progress = per * maxProgress / 100;                        
                        expDlg.setProgress(progress);
                    }
                }
                break;
            case MSG_SDCARD_FULL:
                Toast.makeText(getContext(), R.string.a_msg_no_enough_space_to_export, Toast.LENGTH_LONG).show();
                break;
            }
        }

    };

    private final int MSG_SHOW_EXPORT_PRG = 10;
    /**
     * onPreExecute runs on the UI thread and shows the dialog, doInBackground performs the whole
     * export, and onPostExecute dismisses the dialog and reports the result.
     */
    class ExportDatabaseTask extends AsyncTask<URL, Integer, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // An IllegalArgumentException from dismiss is printed so the result toast is still
                // shown.
                expDlg.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (result) {
                mHandler.sendMessage(Message.obtain(mHandler, SHOW_EXPORT_TOAST,
                        0, 0));
            } else {
                Toast.makeText(getContext(),
                        R.string.export_db_failed, Toast.LENGTH_LONG).show();
            }

        }

        protected void onPreExecute() {
            // The maximum is the card count, not 100, which is why the handler scales each
            // percentage before setting progress.
            maxProgress = getCardTableCount(false, null);
            expDlg.setMax(maxProgress);
            expDlg.show();
        }

        @Override
        protected Boolean doInBackground(URL... params) {
            return writeBackupDatabase();
        }
    }

    /**
     * Runs on the worker thread and returns true only when verification passes and zipping reports
     * success. The folder is named from the timestamp, the card count in parentheses and, if
     * present, "_" plus the account email, for example a name ending "(12)".
     */
    private boolean writeBackupDatabase() {
        String backupDB = getDateAsName();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (!checkSDcardStatus()) {
            return false;
        } else {

            int cardCount = 0;
            try {
                cardCount = getCardTableCount(false, null);
                BcrApplication.AccountState accountState = ((BcrApplication) ((Activity) getContext()).getApplication()).getCurrentAccount();
                String userMail = accountState.getEmail();
                if(userMail != null && userMail.trim().length() > 0){
                    backupDB += "("+cardCount+")_"+userMail;
                }else{
                    backupDB += "("+cardCount + ")";
                }
                getExportDBInfo();
                // Aborts when the count used in the folder name differs from the freshly cached
                // count, meaning cards changed between the two reads.
                if (cardCount != cardTableCount)
                    return false;
            } catch (SQLiteException e) {
                logger.debug("query failed");
            }

            String sdcardPath = Const.SDCARD_DB_PATH;
            String packageName = getContext().getPackageName();

            String rawDBPath = CardUtils.getUserPath(getContext()) + File.separator
                    + packageName + APP_DB_PATH30;
            File raw = new File(rawDBPath);
            File des = new File(sdcardPath + "/" + backupDB);
            // mkdirs also creates missing parents; if it fails, a toast is posted and the export
            // stops.
            if (!des.exists()) {

                boolean bSucMakeDir = des.mkdirs();
                if (!bSucMakeDir) {
                    mHandler.sendMessage(Message.obtain(mHandler, MSG_MAKE_DIR_FAILED, 0, 0));
                    return false;
                }
            }
            File desDb = new File(des, CAMCARD_DB_ENCODE30);
            // The provider's database is closed before its file is read byte for byte.
            CamCardProvider.closeDataBase(false);

            try {
                desDb.createNewFile();
                
                copyFileWithCipher(raw, desDb);
                
                // Posts 10 percent after encryption, half of the database phase.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_EXPORT_PRG, PRG_EXPORT_DB/2, 0));
                
                decodeCamCardDB(desDb.getAbsolutePath());
                boolean bSucZipAll = false;
                // On a count mismatch, the encrypted file is removed and then the folder;
                // File.delete removes a directory only when it is empty. bSucZipAll stays false,
                // so the method returns false.
                if(!isExportDBOk()){
                    if (desDb.exists()) {
                        desDb.delete();
                    }
                    if (des.exists()) {
                        des.delete();
                    }
                }else{
                    // The key/value file and the 20 percent mark come only after verification has
                    // passed.
                    savePreferenceXml(des.getAbsolutePath() + "/" + PREFERENCES);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_EXPORT_PRG, PRG_EXPORT_DB, 0));
                    bSucZipAll = zipCamCardAllImages(des.getAbsolutePath() + "/" + CAMCARD_ZIP);
                }
                if (!bSucZipAll) {
                    return false;
                } else {
                    return true;
                }
            } catch (Exception e) {
                // Any exception from file creation, encryption or zipping falls through to the
                // final return false.
                e.printStackTrace();
            }

        }
        return false;
    }

    /**
     * Shared by onPreExecute, the handler and onPrepareDialog; stays 100 until the first export
     * sets it to the card count.
     */
    private int maxProgress = 100;

    /**
     * Zips the image files of every provider card into targetDir. For each card id it reads the
     * first content row of mimetype 12 (data1, data2, data5), 13 (data1, data2) and 15 (data1).
     * data2 is resolved through getChangedFileName with data1 as the copy source. The returned
     * flag is false when the card query returns null or the output cannot be opened, and true once
     * the archive is finished or closed.
     */
    private boolean zipCamCardAllImages(String targetDir) {
        boolean isFailed = false;
        BcrApplication.AccountState accountState = ((BcrApplication) ((Activity) getContext())
                .getApplication()).getCurrentAccount();
        String uid = accountState.getUid();
        ContentResolver resolver = getContext().getContentResolver();
        Cursor ids = resolver.query(
                CardContacts.CardTable.CONTENT_URI, new String[] {
                    "_id",
                }, null, null, null);
        if (ids != null) {
            ZipOutputStream zos = null;
            ISEncryptFile.FileOutputStream fos = null;
            try {
                fos = new ISEncryptFile.FileOutputStream(targetDir);
                zos = new ZipOutputStream(fos);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (zos != null) {
                int index = 0;
                int count = 0;
                int nCountId = ids.getCount();
                float percentPerId = 0;

                if (nCountId > 0) {
                    // Each card adds 80/nCountId percent; with 40 cards that is 2.0, so after card
                    // 10 the progress is 20 + 20 = 40. With zero cards the loop never runs.
                    percentPerId = PRG_ZIP_CARD_IMGS * 1.0f / nCountId;
                }

                while (ids.moveToNext()) {
                    long id = ids.getLong(0);
                    Uri uri = ContentUris.withAppendedId(
                            CardContacts.CardContent.CONTENT_URI_PERSON, id);
                    Cursor cs = resolver.query(uri, new String[] {
                        "data1",
                        "data2",
                        "data5",
                    }, "content_mimetype = 12", null, null);
                    if (cs != null) {
                        // Only the first matching row per mimetype is used; extra rows of the same
                        // type are ignored.
                        if (cs.moveToFirst()) {
                            String path = null;
                            path = cs.getString(0);
                            if (path != null) {
                                count += zipOneFile(path, zos);
                            }

                            path = cs.getString(1);
                            path = getChangedFileName(path, uid, cs.getString(0));
                            if (path != null) {
                                count += zipOneFile(path, zos);
                            }

                            path = cs.getString(2);
                            if (path != null) {
                                count += zipOneFile(path, zos);
                            }
                        }
                        cs.close();
                    }
                    cs = resolver.query(uri, new String[] {
                        "data1",
                        "data2",
                    }, "content_mimetype = 13", null, null);
                    if (cs != null) {
                        if (cs.moveToFirst()) {
                            String path = null;
                            path = cs.getString(0);
                            if (path != null) {
                                count += zipOneFile(path, zos);
                            }

                            path = cs.getString(1);
                            path = getChangedFileName(path, uid, cs.getString(0));
                            if (path != null) {
                                count += zipOneFile(path, zos);
                            }
                        }
                        cs.close();
                    }

                    cs = resolver.query(uri, new String[] {
                        "data1",
                    }, "content_mimetype = 15", null, null);
                    if (cs != null) {
                        if (cs.moveToFirst()) {
                            String path = null;
                            path = cs.getString(0);
                            if (path != null) {
                                count += zipOneFile(path, zos);
                            }
                        }
                        cs.close();
                    }
                    index++;
                    // The float is truncated to int, so the final value can land just below 100
                    // through rounding.
                    int per = (int) (PRG_EXPORT_DB + index * percentPerId);                    
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_EXPORT_PRG, per, 0));
                }
                // With entries, the flag becomes true only if finish and close raise no
                // IOException. With no entries, closing an empty ZipOutputStream throws
                // ZipException; the underlying stream is then closed directly, and the flag is
                // still set, so a backup without images succeeds.
                if (count > 0) {
                    try {
                        zos.finish();
                        zos.close();
                        isFailed = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        zos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            fos.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    isFailed = true;
                }
            }
            // The card cursor is closed once zipping ends, whether or not the output could be
            // opened.
            ids.close();
        }
        return isFailed;
    }

    /**
     * Code for the export-finished toast posted from onPostExecute.
     */
    private final int SHOW_EXPORT_TOAST = 3;

    /**
     * Adds one file to the archive and returns 1, or 0 when the name or stream is null or any
     * exception occurs, such as a missing file or a duplicate entry name. The entry name is the
     * full path as given, so the archive keeps directory paths, including the leading "/".
     */
    private int zipOneFile(String fileName, ZipOutputStream zos) {
        int ret = 0;
        FileInputStream is = null;
        if (fileName != null && zos != null) {
            try {
                is = new FileInputStream(fileName);
                ZipEntry zipEntry = new ZipEntry(fileName);
                zos.putNextEntry(zipEntry);
                byte[] buffer = new byte[1024];
                int length = is.read(buffer);
                while (length != -1) {
                    zos.write(buffer, 0, length);
                    length = is.read(buffer);
                }
                is.close();
                zos.closeEntry();
                ret = 1;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Guarantees the input stream is closed when an exception skips the close inside
                // the try block.
                CardUtils.safeClose(is);
            }

        }
        return ret;
    }

}
