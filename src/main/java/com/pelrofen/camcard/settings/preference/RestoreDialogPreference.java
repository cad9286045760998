/*
 * Restores the card holder from a backup folder under Const.SDCARD_DB_PATH. A click first checks
 * internal space, then lists backup folders newest first; OK works out which database file the
 * folder holds and checks free space. The user then picks replace or insert and confirms, which
 * starts GetDatabaseTask. The task may decrypt the database to a temp file, reads its card count
 * and any stored password, and waits on the volatile flags while the main thread asks for that
 * password. It then imports through ImportDbUtils and, for the isCamCard30 layout, unpacks the
 * image archive. Every dialog and progress change goes through mHandler messages, so UI work stays
 * on the handler's thread while the import runs on the task's worker thread.
 */
package com.pelrofen.camcard.settings.preference;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.Preference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.BCRService;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.ImportDbUtils;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import com.pelrofen.camcard.OpenInterfaceActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Must be hosted by an Activity: init and unZipFiles cast getContext() to Activity to reach
 * BcrApplication, so any other context type throws ClassCastException.
 */
public class RestoreDialogPreference extends Preference {

    /**
     * Set to "" by init and rebuilt by the list dialog's OK handler. decodeCamCardDB then
     * overwrites it with the decrypted temp path.
     */
    private String selectedFile;
    /**
     * Name of the unencrypted backup database, the first of the three names the OK handler probes.
     */
    final private String CARD_HOLDER_DB = "card_holder";
    /**
     * Backup folder names, newest first. Indices match the rows of the list dialog, so a removal
     * has to be followed by rebuilding the dialog.
     */
    private ArrayList<CharSequence> bkDbFiles;
    private final String SD_CARDS_CATEGORY_TABLE_NAME = "intsigcardcategories";
    private final String SD_CARDS_CONTENT_TABLE_NAME = "intsigcardcontent";
    private final String SD_CARDS_RELATION_TABLE_NAME = "intsigcardrelations";
    /**
     * Table whose row count gives the space estimate for backups that are not in the isCamCard30
     * layout.
     */
    private final String SD_CARDS_TABLE_NAME = "intsigcards";

    private static final String CAMCARD_DB_DECODE_FILE = Const.CARD_FOLDER + "decode_card_holder.db";
    /**
     * Target of every decryption. onPostExecute deletes it after each run, whatever the result.
     */
    private static final String CAMCARD_DB_DECODE_FILE30 = Const.CARD_FOLDER + "decode_camcard.db";
    /**
     * Probed second; when found, needDecode is true but isCamCard30 stays false.
     */
    private static final String CAMCARD_DB_ENCODE = "card_holder_cipher";
    /**
     * Settings file inside isCamCard30 backups; it is passed to ImportDbUtils to read the account
     * id and the card holder password.
     */
    private static final String PREFERENCES = "preferences";
    /**
     * Probed last; when found, both needDecode and isCamCard30 are true, because needDecode was
     * already set by the previous probe.
     */
    private static final String CAMCARD_DB_ENCODE30 = "camcard_cipher";
    /**
     * Image archive of isCamCard30 backups, unpacked by unZipFiles after the database import.
     */
    private final static String CAMCARD_ZIP = "camcard.zip";
    /**
     * CFB with 8-bit feedback is a stream mode, so no padding is needed and the decrypted file has
     * the same byte count as the encrypted one.
     */
    private static final String CAMCARD_TRANSFORM = "DES/CFB8/NoPadding";
    private static final String CAMCARD_ALGORITHM = "DES";
    // placeholder for the 8-byte DES key, also used as IV
    private static final byte[] KEY = {0, 0, 0, 0, 0, 0, 0,
            0};

    /**
     * The backup list dialog. It is kept in a field so the confirm handler and the delete handler
     * can dismiss it.
     */
    private DialogHelper dlg;
    /**
     * Reset to true when each task starts. It is cleared on the main thread when the password
     * dialog is cancelled or gets a wrong password, and the task then ends with Suspend instead of
     * importing.
     */
    private volatile boolean enableImport = true;

    /**
     * True while the worker thread waits for the password dialog. Either dialog button sets it
     * back to false. It is volatile so the worker's polling loop sees the main thread's write.
     */
    private volatile boolean isDatabaseProtected = false;

    /**
     * Streams dbFile through a DES/CFB8 decrypting CipherInputStream into CAMCARD_DB_DECODE_FILE30
     * and returns that path. It returns null when the file is missing or empty or when any step
     * throws, and a null path makes GetDatabaseTask end with Fail.
     */
    private String decodeCamCardDB(String dbFile) {
        try {
            File f = new File(dbFile);
            if (f.exists() && f.length() >= 1) {
                Cipher cipher = Cipher.getInstance(CAMCARD_TRANSFORM);
                DESKeySpec ks = new DESKeySpec(KEY);
                SecretKeyFactory skf = SecretKeyFactory
                        .getInstance(CAMCARD_ALGORITHM);
                // A key setup error is only printed. Reading through the uninitialized cipher then
                // throws, and the outer catch turns that into null.
                try {
                    SecretKey key = skf.generateSecret(ks);
                    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(
                            KEY));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The output opens before the input. If opening the input fails, the finally block
                // still closes fos, and any partial temp file is removed by onPostExecute.
                ISEncryptFile.FileOutputStream fos = new ISEncryptFile.FileOutputStream(
                        CAMCARD_DB_DECODE_FILE30);
                CipherInputStream cis = null;
                try {
                    cis = new CipherInputStream(
                            new FileInputStream(dbFile), cipher);

                    int len;
                    byte[] data = new byte[1024];
                    // Copies in 1024-byte chunks until end of stream. With CFB8, each chunk
                    // written has the same length as the ciphertext that was read.
                    while ((len = cis.read(data)) != -1) {
                        fos.write(data, 0, len);
                    }
                    fos.flush();
                } finally {
                    // The nested finally closes the cipher stream even when closing the output
                    // throws.
                    try {
                        fos.close();
                    } finally {
                        if (cis != null) {
                            cis.close();
                        }
                    }
                }
                selectedFile = CAMCARD_DB_DECODE_FILE30;
                return selectedFile;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Returns file unchanged if it exists. Otherwise it rebuilds the path as Const.CARD_FOLDER +
     * accountUid + the last path segment, keeping the leading "/". Example: "/a/b/x.jpg" with uid
     * "42" gives CARD_FOLDER + "42/x.jpg". If that file is also missing and cardPath is given,
     * cardPath is copied to CARD_FOLDER + uid + its own last segment, and that path is returned.
     * The result is null for a null or blank file, a null uid, or when the uid is blank or the
     * file has no "/" past index 0.
     */
    private String getChangedFileName(String file, String accountUid,
            String cardPath) {
        String updateFileName = null;
        if (file != null && file.trim().length() > 0 && accountUid != null) {
            File file30 = new File(file);
            if (file30.exists()) {
                updateFileName = file;
            } else {
                int index = file.lastIndexOf("/");

                if (index > 0 && accountUid.trim().length() > 0) {
                    String fileName = file.substring(index, file.length());
                    updateFileName = new StringBuilder(Const.CARD_FOLDER).append(accountUid)
                            .append(fileName).toString();
                }
                if (updateFileName != null && cardPath != null) {
                    File f = new File(updateFileName);
                    // When the mapped name is missing, the result switches to cardPath's name, so
                    // the returned name can differ from file's.
                    if (!f.exists()) {
                        // copy card to folder according updatefileName
                        index = cardPath.lastIndexOf("/");
                        if (index > 0 && accountUid.trim().length() > 0) {
                            String fileName = cardPath.substring(index,
                                    cardPath.length());
                            updateFileName = new StringBuilder(Const.CARD_FOLDER).append(accountUid)
                                    .append(fileName).toString();
                            CardUtils.copyFile(cardPath, updateFileName);
                        }
                    }

                }
            }
        }
        return updateFileName;
    }



    /**
     * Both constructors call init, which needs the Activity context described on the class.
     */
    public RestoreDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RestoreDialogPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    /**
     * Takes six String parameters in a fixed order: path, needDecode, isCamCard30, isReplace,
     * preference, zipFile. Suspend means the user cancelled or gave a wrong password, and it ends
     * silently without a toast.
     */
    class GetDatabaseTask extends AsyncTask<String, Integer, Integer> {
        final int Fail = -1;
        final int Success = 1;
        final int Suspend = 0;

        @Override
        protected Integer doInBackground(String... params) {
            Integer result = Fail;
            String path = params[0];
            // Boolean.valueOf gives true only for "true", ignoring case. That matches the
            // String.valueOf(boolean) values built in showImportConfirmDlg.
            boolean needDecode = Boolean.valueOf(params[1]);
            boolean isCamCard30 = Boolean.valueOf(params[2]);
            boolean isReplace = Boolean.valueOf(params[3]);
            String preference = params[4];
            String zipFile = params[5];
            // Both flags are reset on every run, so a cancelled earlier run cannot suppress this
            // one.
            isDatabaseProtected = false;
            enableImport = true;

            if (needDecode) {
                path = decodeCamCardDB(path);
            }

            if (path != null) {
                // Opened only to read the card count and the password. It is closed before
                // restoreBackupDatabase opens the file again.
                SQLiteDatabase database = SQLiteDatabase
                        .openOrCreateDatabase(path, null);
                // Written on the worker thread before MSG_CHANGE_PRG_DLG is sent, so the handler
                // builds the bar with this card count as its maximum.
                maxProgress = ImportDbUtils.getImportDbCardNum(getContext(),
                        database, preference, isCamCard30);
                mHandler.sendEmptyMessage(MSG_CHANGE_PRG_DLG);

                // check database password
                String pwd = ImportDbUtils.getCardHolderPwd(getContext(),
                        database, preference, isCamCard30);
                // A password that is empty after trimming counts as no password.
                if (pwd != null && pwd.trim().length() > 0) {
                    isDatabaseProtected = true;
                    // The flag is set before the message is posted, so the wait loop below blocks
                    // even if the dialog appears late.
                    mHandler.sendMessage(mHandler.obtainMessage(
                            MSG_SHOW_PWD_DLG, pwd.trim()));
                }

                if (database != null) {
                    database.close();
                }

                // Polls every 500 ms. Only the password dialog's buttons clear the flag, and that
                // dialog cannot be cancelled any other way.
                while (isDatabaseProtected) {
                    try {
                        Thread.sleep(500l);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // False only after a cancel or a wrong password, which gives Suspend.
                if (enableImport) {
                    if (restoreBackupDatabase(path, isCamCard30, isReplace,
                            preference, zipFile)) {
                        result = Success;
                    }
                } else {
                    result = Suspend;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mHandler.sendEmptyMessage(MSG_CLOSE_PRG_DLG);
            File f = new File(CAMCARD_DB_DECODE_FILE30);
            if (f.exists()) {
                f.delete();
            }
            if (result == Success) {
                CardContacts.requestForcedSync(getContext());
                Toast.makeText(getContext(), R.string.import_finish,
                        Toast.LENGTH_LONG).show();
            } else if (result == Fail) {
                Toast.makeText(getContext(), R.string.a_msg_import_backup_data_failed,
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows a spinner first. It is replaced by the horizontal bar once the card count is
            // known.
            mHandler.sendEmptyMessage(MSG_SHOW_PRG_DLG);
        }
    }

    /**
     * Unpacks the image archive, renaming entries through ImportDbUtils.imgFileMap and sending
     * progress from 72 to 100 percent. It returns true for an existing empty file. It returns
     * false for a null name, a file that cannot be opened (including a missing one), or any entry
     * that failed. Entries are still processed after a failure.
     */
    private boolean unZipFiles(String zipFileName) {
        boolean result = false;
        ZipInputStream zipInputStream = null;
        try {
            if (zipFileName != null) {
                File file = new File(zipFileName);
                // an empty archive has nothing to restore
                if (file.exists() && file.length() <= 0) {
                    return true;
                }
                long fileSize = file.length();
                long readSize = 0l;

                zipInputStream = new ZipInputStream(
                        new FileInputStream(zipFileName));
                ((BcrApplication) ((Activity) getContext()).getApplication())
                        .getCurrentAccount();
                // Default destination for entries outside an "/imgs/" folder.
                String folderPath = Const.BCR_IMG_SYNC_DIR;
                File destDir = new File(folderPath);
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }

                Cursor cursor = getContext().getContentResolver().query(
                        CardContacts.CardTable.CONTENT_URI, new String[] {"_id"},
                        null, null, null);
                if (cursor != null) {
                    cursor.getCount();
                    cursor.close();
                }

                ZipEntry zipEntry;
                String zipEntryName;
                boolean entryFailed = false;

                // A per-entry try lets one bad entry set entryFailed while the rest are still
                // extracted.
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    try {
                        zipEntryName = zipEntry.getName();
                        if (zipEntryName == null) {
                            continue;
                        }
                        // The trailing separator of a directory entry name is stripped before
                        // mkdirs.
                        if (zipEntry.isDirectory()) {
                            // get the folder name of entry
                            zipEntryName = zipEntryName.substring(0,
                                    zipEntryName.length() - 1);
                            new File(zipEntryName).mkdirs();

                        } else {
                            int index = zipEntryName
                                    .lastIndexOf(File.separator);
                            // Entries without a separator in their name are skipped. For the rest,
                            // only the last segment is kept and the destination folder is chosen
                            // below.
                            if (index != -1) {
                                String fileName = zipEntryName.substring(
                                        index + 1, zipEntryName.length());
                                String originalFileName = zipEntryName
                                        .substring(0, index + 1);
                                // A name found in imgFileMap is replaced by its mapped value;
                                // other names stay as they are.
                                if (ImportDbUtils.imgFileMap != null) {
                                    String newFileName = ImportDbUtils.imgFileMap
                                            .get(fileName);
                                    if (newFileName != null) {
                                        fileName = newFileName;
                                    }
                                } else {
                                    logger.error("BcrSettingActivity",
                                            "ImportDbUtils.imgFileMap is null");
                                }
                                // The thumbnail test must come before the plain "/imgs/" test,
                                // because thumbnail paths contain both. Example:
                                // "bk/imgs/thumbnail/a.jpg" goes to BCR_IMG_THUMBNAIL_FOLDER +
                                // "a.jpg", "bk/imgs/a.jpg" goes to BCR_IMG_STORAGE_DIR, and
                                // "bk/a.dat" goes to BCR_IMG_SYNC_DIR.
                                if (!zipEntryName.contains("/imgs/")) {
                                    originalFileName = folderPath;
                                } else {
                                    if (zipEntryName
                                            .contains("/imgs/thumbnail/")) {
                                        originalFileName = Const.BCR_IMG_THUMBNAIL_FOLDER;
                                    } else if (zipEntryName
                                            .contains("/imgs/")) {
                                        originalFileName = Const.BCR_IMG_STORAGE_DIR;
                                    }
                                }
                                zipEntryName = originalFileName + fileName;
                                CardUtils.debug(
                                        "BcrSettingActivity",
                                        "zipEntryName=" + zipEntryName);

                                File fff = new File(zipEntryName);
                                File ffd = fff.getParentFile();
                                if (ffd != null && !ffd.exists()) {
                                    ffd.mkdirs();
                                }

                                // Each image is written through ISEncryptFile's stream, as the
                                // decrypted database is.
                                ISEncryptFile.FileOutputStream outputStream = new ISEncryptFile.FileOutputStream(
                                        fff);
                                int len;
                                byte[] data = new byte[1024];
                                // ZipInputStream.read returns -1 at the end of the current entry,
                                // not the whole archive, so this copies exactly one entry.
                                while ((len = zipInputStream.read(data)) != -1) {
                                    outputStream.write(data, 0, len);
                                    readSize += len;
                                }
                                outputStream.flush();
                                outputStream.close();
                            } else {
                                continue;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        entryFailed = true;
                    }
                    // readSize counts uncompressed bytes against the archive's size on disk.
                    // Multiplying first keeps long precision: fileSize 1,000,000 and readSize
                    // 500,000 give 72 + 14 = 86.
                    mHandler.sendMessage(mHandler.obtainMessage(
                            MSG_SHOW_PRG,
                            (int) (72 + 28 * readSize / fileSize), 0));
                }
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_PRG,
                        100, 0));
                zipInputStream.close();
                // True only if no entry threw.
                result = !entryFailed;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Resets the selection state, enables the preference only when the application reports the SD
     * card present, and installs the click handler.
     */
    void init() {
        bkDbFiles = null;
        selectedFile = "";
        mPos = 0;

        boolean bSdCardExistance = true;
        BcrApplication application = ((BcrApplication) ((Activity) getContext()).getApplication());
        if (application != null) {
            bSdCardExistance = application.getSdCardStatus();
        }
        setEnabled(bSdCardExistance);

        setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                com.pelrofen.log.Logger.print(2008);
                logger.debug("import");
                // The backup list is shown only when CardUtils reports enough internal space;
                // otherwise a "database full" toast is shown.
                boolean bIntStorageEnough = CardUtils.hasEnoughInternalSpace();
                if (bIntStorageEnough) {
                    showDatabaseFiles();
                } else {
                    Toast.makeText(getContext(),
                            R.string.db_full_import, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
    }

    /**
     * Returns false when external storage is not mounted. Otherwise it compares free bytes on the
     * Const.CARD_FOLDER volume with 500 × 1024 = 512,000 bytes per card; 200 cards need
     * 102,400,000 bytes. The restore flow passes isExport true, so the cards counted are those
     * already in the provider. The other branch counts rows in a database, filtering contacts by
     * ownerAccountId when flag is set.
     */
    private boolean isSDcardHasEnougpSpace(String path, boolean isExport,
            boolean flag, long ownerAccountId) {
        boolean result = false;
        String status = Environment.getExternalStorageState();
        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            result = false;
        } else {
            File path1 = new File(Const.CARD_FOLDER);
            StatFs stat = new StatFs(path1.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // blockSize is a long variable, so the product is computed in long arithmetic.
            long availableSpace = blockSize * availableBlocks;
            long needSpaceForCamCard30 = 0;
            if (isExport) {
                Cursor cursor = getContext().getContentResolver().query(
                        CardContacts.CardTable.CONTENT_URI, new String[] {"_id"},
                        null, null, null);
                if (cursor != null) {
                    needSpaceForCamCard30 = 1024 * 500l * cursor.getCount();
                    cursor.close();
                }
            } else {
                SQLiteDatabase database = SQLiteDatabase
                        .openOrCreateDatabase(path1, null);
                if (flag) { // 30
                    String sql = null;
                    Cursor cursor = null;
                    // An ownerAccountId of -1 or any positive id is used as given. Zero or other
                    // negative ids fall back to the account id stored in the database.
                    if (ownerAccountId == -1
                            || ownerAccountId > 0) {
                        sql = "sync_state!=2 AND sync_account_id=" + ownerAccountId;
                    } else {
                        long accountId = ImportDbUtils
                                .getCurrenAccountIdFromDb(getContext(),
                                        database);
                        sql = "sync_state!=2 AND sync_account_id=" + accountId;
                    }
                    cursor = database.query("contacts",
                            new String[] {"_id"}, sql, null, null, null,
                            null);
                    if (cursor != null) {
                        needSpaceForCamCard30 = 1024 * 500l * cursor.getCount();
                        cursor.close();
                    }
                } else {
                    Cursor cursor = database.query(SD_CARDS_TABLE_NAME,
                            new String[] {"_id"},
                            null, null, null, null, null);
                    if (cursor != null) {
                        needSpaceForCamCard30 = 1024 * 500l * cursor.getCount();
                        cursor.close();
                    }
                }
            }

            // The check is strict: free space exactly equal to the estimate fails.
            if (availableSpace > needSpaceForCamCard30) {
                result = true;
            }
        }
        return result;
    }

    private void killBCRService() {
        // Sends the service a start intent with the kill extra only when it reports itself
        // running; the service handles the stop itself.
        if (BCRService.isRunning) {
            Intent service = new Intent(getContext(), BCRService.class);
            service.putExtra("BCRService.killService", true);
            getContext().startService(service);
        }
    }

    /**
     * Stamps ImportDbUtils.insertMark with the start time, opens the database, and deletes the
     * current data first when replaceOld is set. It switches the bar to determinate and runs the
     * import for the chosen layout. Success is false on SQLiteException and, for isCamCard30,
     * follows unZipFiles. The 8 passed to ImportDbUtils equals MSG_SHOW_PRG, so its progress
     * messages reach that handler case.
     */
    private boolean restoreBackupDatabase(String path, boolean isCamCard30,
            boolean replaceOld, String preference, String zipFile) {
        boolean success = false;
        long startTime = System.currentTimeMillis();
        ImportDbUtils.insertMark = String.valueOf(startTime);
        logger.debug("BcrSettingActivity",
                "doInBackground isCamCard30=" + isCamCard30 +
                        " isReplace=" + replaceOld +
                        " preference=" + preference +
                        " zipFile=" + zipFile);
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(path,
                null);
        try {
            if (replaceOld) {
                ImportDbUtils.deleteCurrentCamCardDb(getContext(),
                        mHandler, 8);
            }
            mHandler.sendEmptyMessage(MSG_UPDATE_PRG_STYLE);
            if (isCamCard30) {
                ImportDbUtils.importCamCardDb30(getContext(), database, mHandler, 8, preference);
                // The archive is unpacked after the database import and before the finally block
                // clears imgFileMap, because unZipFiles reads that map.
                success = unZipFiles(zipFile);
            } else {
                ImportDbUtils.import2CamCardDb(getContext(), database,
                        mHandler, 8, replaceOld);
                success = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }

            // Clearing the map keeps one restore's renames from reaching the next.
            if (ImportDbUtils.imgFileMap != null) {
                ImportDbUtils.imgFileMap.clear();
            }
        }
        logger.debug("import cost time is "
                + (System.currentTimeMillis() - startTime));
        return success;
    }

    /**
     * Lists backup folders in a single-choice dialog. OK resolves the database file and starts the
     * space check and option dialog; a long press deletes a folder.
     */
    private void showDatabaseFiles() {
        String sdcardPath = Const.SDCARD_DB_PATH;
        File sdDbPath = new File(sdcardPath);

        if (!sdDbPath.exists()) {
            Toast.makeText(getContext(), R.string.no_backup, Toast.LENGTH_LONG).show();
        } else {
            bkDbFiles = getFileNameSortByDate(sdcardPath);
            if (bkDbFiles != null && bkDbFiles.size() > 0) {
                dlg = new DialogHelper.Builder(getContext())
                .setTitle(R.string.setting_import)
                .setSingleChoiceItems(bkDbFiles.toArray(new CharSequence[0]), mPos,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Remembers the tapped row. mPos is a field, so the choice
                                // survives until the list is rebuilt.
                                mPos = which;
                                logger.debug("onItemClick mPos=" + mPos);
                            }
                        })
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedFile = bkDbFiles.get(mPos).toString();
                                if (selectedFile != null
                                        && selectedFile.length() > 0) {
                                    boolean needDecodeDb = false;
                                    boolean isCamCard30 = false;
                                    // Example: sdcardPath "/x/bk" and folder "b1" give
                                    // "/x/bk/b1/card_holder". The two cipher names are tried in
                                    // the same folder if this is missing.
                                    selectedFile = sdcardPath + "/"
                                            + bkDbFiles.get(mPos) + "/"
                                            + CARD_HOLDER_DB;
                                    File file = new File(selectedFile);
                                    if (!file.exists()) {
                                        selectedFile = sdcardPath + "/"
                                                + bkDbFiles.get(mPos)
                                                + "/"
                                                + CAMCARD_DB_ENCODE;
                                        needDecodeDb = true;
                                        file = new File(selectedFile);
                                        if (!file.exists()) {
                                            selectedFile = sdcardPath + "/"
                                                    + bkDbFiles.get(mPos) + "/"
                                                    + CAMCARD_DB_ENCODE30;
                                            isCamCard30 = true;
                                        }
                                    }
                                    file = new File(selectedFile);
                                    // Also covers the case where none of the three names exists,
                                    // because the last probe's path is tested here.
                                    if (!file.exists() || !file.canRead()) {
                                        logger.debug("card holder db is null");
                                        Toast.makeText(getContext(),
                                                R.string.no_backup_in_file,
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        String path = selectedFile;
                                        String preference = null;
                                        // The settings file and the archive exist only in the
                                        // isCamCard30 layout, so both paths stay null otherwise.
                                        if (isCamCard30) {
                                            preference = sdcardPath + "/"
                                                    + bkDbFiles.get(mPos) + "/"
                                                    + PREFERENCES;
                                        }
                                        String zipFile = null;
                                        if (isCamCard30) {
                                            zipFile = sdcardPath + "/"
                                                    + bkDbFiles.get(mPos) + "/"
                                                    + CAMCARD_ZIP;
                                        }
                                        if (path != null) {
                                            // Reads the account id from the settings file; for
                                            // other layouts preference is null.
                                            long accountId = ImportDbUtils
                                                    .getAccountIdFromFile(
                                                            getContext(),
                                                            preference);
                                            boolean sdcardEnoughSpace = isSDcardHasEnougpSpace(
                                                    path, true, isCamCard30,
                                                    accountId);
                                            if (sdcardEnoughSpace) {
                                                showImportOptionDlg(
                                                        path,
                                                        needDecodeDb,
                                                        isCamCard30,
                                                        preference,
                                                        zipFile,
                                                        bkDbFiles.get(mPos)
                                                                .toString());
                                            } else {
                                                Toast.makeText(
                                                        getContext(),
                                                        R.string.a_msg_no_enough_space_to_import,
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        } else {
                                            logger.debug("card holder db is damaged");
                                            Toast.makeText(
                                                    getContext(),
                                                    R.string.a_msg_backup_data_be_damaged,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {
                                    logger.debug("selectedFile is null");
                                    Toast.makeText(getContext(),
                                            R.string.no_backup, Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, null)
                .create();
                dlg.getListView().setOnItemLongClickListener(
                        new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(final AdapterView<?> listView, View arg1, final int arg2,
                                    long arg3) {
                                DialogHelper.Builder builder = new DialogHelper.Builder(getContext());
                                builder.setTitle(bkDbFiles.get(arg2));
                                builder.setMessage(R.string.delete_file);
                                builder.setNegativeButton(R.string.alert_dialog_no, null);
                                builder.setPositiveButton(R.string.alert_dialog_yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                // Deletes the whole backup folder and drops its
                                                // entry. mPos is pulled back when it pointed past
                                                // the end: with 3 items and mPos 2, deleting index 2
                                                // leaves mPos 1.
                                                String fileName = sdcardPath + "/"
                                                        + bkDbFiles.get(arg2);
                                                File file = new File(fileName);
                                                if (file.exists()) {
                                                    CardUtils.deleteDirectory(fileName);
                                                    logger.error("delete file");
                                                    File f = new File(sdcardPath);
                                                    bkDbFiles.remove(arg2);
                                                    if (bkDbFiles != null) {
                                                        if (mPos >= bkDbFiles.size()) {
                                                            mPos--;
                                                        }
                                                        // An empty list closes the dialog and resets mPos.
                                                        // Otherwise the dialog is rebuilt so its rows match
                                                        // bkDbFiles again.
                                                        if (bkDbFiles.size() <= 0) {
                                                            dlg.dismiss();
                                                            mPos = 0;
                                                        } else {
                                                            dlg.dismiss();
                                                            showDatabaseFiles();
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                builder.create();
                                builder.show();
                                return true;
                            }
                        });
                dlg.show();
            }else {
                Toast.makeText(getContext(),
                        R.string.no_backup, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * The flags become Strings because GetDatabaseTask takes String varargs. Yes stops the running
     * service, closes the backup list, then starts the task.
     */
    private void showImportConfirmDlg(final String path, final boolean needDecode, boolean replace, boolean camcard30,
            final String preference, final String zipFile) {
        final String isReplace = String.valueOf(replace);
        final String isCamCard30 = String.valueOf(camcard30);
        final String isNeedDecode = String.valueOf(needDecode);

        DialogHelper.Builder bld = new DialogHelper.Builder(getContext());
        bld.setTitle(R.string.dlg_title);
        if (replace) {
            bld.setMessage(R.string.a_msg_replace_backup_data_to_cardholder);
        } else {
            bld.setMessage(R.string.a_msg_insert_backup_data_to_cardholder);
        }
        bld.setNegativeButton(R.string.alert_dialog_no, null);
        bld.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                killBCRService();
                dlg.dismiss();
                GetDatabaseTask gdt = new GetDatabaseTask();
                gdt.execute(path, isNeedDecode, isCamCard30, isReplace, preference, zipFile);
            }
        });
        bld.create();
        bld.show();
    }

    /**
     * Replace (positive) and insert (neutral) both open the confirm dialog, differing only in the
     * replace flag.
     */
    private void showImportOptionDlg(final String path, final boolean needDecode,
            final boolean camcard30, final String preference, final String zipFile, final String selectFileName) {
        DialogHelper.Builder optionBuilder = new DialogHelper.Builder(
                getContext());
        optionBuilder.setTitle(selectFileName);
        optionBuilder.setMessage(R.string.a_msg_replace_or_insert);
        optionBuilder.setPositiveButton(R.string.a_btn_replace,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showImportConfirmDlg(path, needDecode, true,
                                camcard30, preference, zipFile);
                    }

                });
        optionBuilder.setNeutralButton(R.string.a_btn_insert,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showImportConfirmDlg(path, needDecode, false,
                                camcard30, preference, zipFile);
                    }

                });
        optionBuilder.setNegativeButton(R.string.button_cancel, null);
        DialogHelper optionDlg = optionBuilder.create();
        optionDlg.show();
    }

    /**
     * Asks for the card holder password while the worker waits. The typed text must equal mPwdStr
     * exactly, and mPwdStr was already trimmed by the task. Both buttons clear isDatabaseProtected
     * so the worker resumes. Cancel and a mismatch also clear enableImport, which makes the task
     * return Suspend.
     */
    private void showInputPwdDlg(final String mPwdStr) {
        View view = LayoutInflater.from(
                getContext()).inflate(
                R.layout.group_editor_unlock, null);
        final EditText mUnlock_box = (EditText) view
                .findViewById(R.id.unlock_pwd_box);
        TextView hintTextView = (TextView) view
                .findViewById(R.id.lockTextView);
        hintTextView.setText(R.string.a_msg_input_cardholder_password);
        mUnlock_box.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final CheckBox checkBox = (CheckBox) view
                .findViewById(R.id.unlockCheckBox);

        final Dialog unLockDig = new DialogHelper.Builder(
                getContext())
                .setTitle(R.string.input_pwd_hint)
                .setView(view)
                .setNegativeButton(R.string.cancle_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0,
                                    int arg1) {
                                arg0.dismiss();
                                // The field and checkbox are reset so the next prompt starts empty
                                // and masked.
                                mUnlock_box.setText("");
                                checkBox.setChecked(false);
                                isDatabaseProtected = false;
                                enableImport = false;
                            }
                        }).setPositiveButton(R.string.ok_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0,
                                    int arg1) {
                                String pwd = mUnlock_box
                                        .getText()
                                        .toString();
                                if (pwd != null && pwd.equals(mPwdStr)) {
                                    arg0.dismiss();
                                    isDatabaseProtected = false;
                                } else {
                                    arg0.dismiss();
                                    isDatabaseProtected = false;
                                    enableImport = false;
                                    Toast.makeText(
                                            getContext(),
                                            R.string.unlock_failed,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }

                                mUnlock_box.setText("");
                                checkBox.setChecked(false);
                            }
                        }).create();

        // Ticking the checkbox shows the typed password; unticking masks it again.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mUnlock_box.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    mUnlock_box.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
        OpenInterfaceActivity.showSoftKeyboard(getContext(), mUnlock_box);
        // The dialog is not cancelable because its two buttons are the only paths that clear
        // isDatabaseProtected. Closing it any other way would leave the worker polling forever.
        unLockDig.setCancelable(false);
        unLockDig.show();
    }

    static Logger logger = Log4A.getLogger("BcrSettingActivity");

    /**
     * The one progress dialog. MSG_SHOW_PRG_DLG and MSG_CHANGE_PRG_DLG replace it, and the other
     * cases act only while it is showing.
     */
    private ProgressDialogCompat mPDlg;
    /**
     * Bound to the looper of the thread that constructs this preference. Every dialog change the
     * worker requests arrives here as a message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHANGE_PRG_DLG:
                    // Replaces the spinner with a horizontal bar whose maximum is the card count.
                    // It stays indeterminate until MSG_UPDATE_PRG_STYLE.
                    if (mPDlg != null && mPDlg.isShowing()) {
                        mPDlg.dismiss();
                    }

                    mPDlg = new ProgressDialogCompat(getContext());
                    // horizontal progress bar
                    mPDlg.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
                    mPDlg.setTitle(getContext().getString(R.string.import_ing));
                    mPDlg.setIndeterminate(true);
                    mPDlg.setCancelable(false);
                    mPDlg.setProgress(0);
                    mPDlg.setMax(maxProgress);
                    mPDlg.show();
                    break;
                case SHOW_IMPORT_TOAST:
                    Toast.makeText(getContext(), R.string.import_finish,
                            Toast.LENGTH_LONG).show();
                    break;
                case MSG_CLOSE_PRG_DLG:
                    if (mPDlg != null && mPDlg.isShowing()) {
                        mPDlg.dismiss();
                    }
                    break;
                case MSG_SHOW_PRG:
                    // Progress is dropped when no dialog is showing, so late messages after
                    // MSG_CLOSE_PRG_DLG do nothing.
                    if (mPDlg == null || !mPDlg.isShowing()) {
                        break;
                    }
                    if (msg.obj != null) {
                        // A RefreshUI object drives its own updates. Each callback sets the bar to
                        // its percentage of maxProgress and reposts the object after refreshtime
                        // ms; a negative progress skips the bar update but still reposts.
                        if (msg.obj instanceof ImportDbUtils.RefreshUI) {
                            final ImportDbUtils.RefreshUI refreshUIer = (ImportDbUtils.RefreshUI) msg.obj;
                            refreshUIer
                                    .setOnProgressListener(new ImportDbUtils.RefreshUI.OnProgressListener() {
                                        @Override
                                        public void onProgress(float progress, int refreshtime) {
                                            if (progress >= 0) {
                                                mPDlg.setProgress((int) (maxProgress * progress / 100));
                                            }
                                            mHandler.postDelayed(refreshUIer, refreshtime);
                                        }
                                    });

                            refreshUIer.run();
                        }
                    } else {
                        // Otherwise arg1 is a percentage, computed multiply-first in int
                        // arithmetic: maxProgress 250 and arg1 86 give 250 × 86 / 100 = 215.
                        int curProgress = maxProgress * msg.arg1 / 100;
                        mPDlg.setProgress(curProgress);
                    }
                    break;
                case MSG_SHOW_PRG_DLG:
                    mPDlg = new ProgressDialogCompat(getContext());
                    // spinner
                    mPDlg.setProgressStyle(ProgressDialogCompat.STYLE_SPINNER);
                    mPDlg.setTitle(getContext().getString(R.string.import_ing));
                    mPDlg.setCancelable(false);
                    mPDlg.show();
                    break;
                case MSG_SHOW_PWD_DLG:
                    showInputPwdDlg((String) msg.obj);
                    break;
                case MSG_UPDATE_PRG_STYLE:
                    // Sent just before the import starts, so the bar stops animating and shows
                    // real progress.
                    if (mPDlg != null && mPDlg.isShowing()) {
                        mPDlg.setIndeterminate(false);
                    }
                    break;
            }
        }
    };

    private final int MENU_DELETE = 2;
    /**
     * Selected row of the backup list. It is kept between openings and reset only by init or by
     * deleting the last folder.
     */
    private int mPos = 0;
    /**
     * Stays at 100 until GetDatabaseTask stores the backup's card count.
     */
    private int maxProgress = 100;
    private final int MSG_CHANGE_PRG_DLG = 13;
    private final int MSG_CLOSE_PRG_DLG = 15;
    /**
     * Also passed as the literal 8 to ImportDbUtils in restoreBackupDatabase.
     */
    private final int MSG_SHOW_PRG = 8;
    private final int MSG_SHOW_PRG_DLG = 14;
    private final int MSG_SHOW_PWD_DLG = 11;
    private final int MSG_UPDATE_PRG_STYLE = 12;
    private final int SHOW_IMPORT_TOAST = 4;

    /**
     * Returns the names of every entry in path, files included, ordered by lastModified newest
     * first; comparing f2 before f1 gives the descending order. The list is empty when path is
     * null or listFiles returns null.
     */
    private ArrayList<CharSequence> getFileNameSortByDate(String path) {
        final ArrayList<CharSequence> fileNames = new ArrayList<CharSequence>();
        if (path != null) {
            File f = new File(path);
            File[] files = f.listFiles();
            if (files != null) {
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return Long.compare(f2.lastModified(), f1.lastModified());
                    }
                });
                for (File file : files) {
                    fileNames.add(file.getName());
                }
            }
        }
        return fileNames;
    }

}
