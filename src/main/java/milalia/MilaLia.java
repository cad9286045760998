/*
 * Keeps a small SQLite table that records the time of the most recent share for each package name,
 * class name and share type. Writes go through an update-then-insert upsert, either with the
 * current time or while copying rows from another cursor. Reads are plain queries that return a
 * cursor, and callers can pass DEFAULT_SORT_ORDER to get them newest first. A lazily created
 * singleton helper owns the database file and creates the table on first open.
 */
package milalia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.pelrofen.log4a.Logger;

/**
 * 表示分享目标。
 */
public final class MilaLia implements BaseColumns {

    /**
     * 名片图片
     */
    public static final int TYPE_JPG = 1;
    /**
     * 名片 pdf
     */
    public static final int TYPE_PDF = 2;
    /**
     * 名片 zip
     */
    public static final int TYPE_ZIP = 3;
    /**
     * 多图 jpgs.zip
     */
    public static final int TYPE_JPGS = 4;
    /**
     * 文本
     */
    public static final int TYPE_TEXT = 5;
    /**
     * 网址
     */
    public static final int TYPE_WEBSITE = 6;
    /**
     * 其他
     */
    public static final int TYPE_OTHER = 7;

    public static final long DEFAULT_ACCOUNT_ID = -1;

    public static final String TABLE_NAME = "milalia";

    public static final String PACKAGE_NAME = "package_name";
    public static final String CLASS_NAME = "class_name";
    public static final String LAST_SHARE_TIME = "last_share_time";
    public static final String TYPE = "share_type";

    /**
     * Newest share first when passed as the sort order to queryMilaLia.
     */
    public static final String DEFAULT_SORT_ORDER = LAST_SHARE_TIME + " DESC";
    private static final String TAG = "MilaLia";

    /**
     * Tries an update that matches all three key columns first; a row count of zero means no
     * match, so the key columns are added and a new row is inserted. The table has no unique
     * constraint, so this check is what keeps one row per key.
     */
    private static void upsertSharedApp(Context context, int type, String packageName, String className, long shareTime) {
        ContentValues values = new ContentValues();
        values.put(LAST_SHARE_TIME, shareTime);

        SQLiteDatabase mDb = MilaLiaDbHelper.getInstance(context).getWritableDatabase();
        if (mDb != null) {
            // The type is passed as its decimal string, so 2 becomes "2"; SQLite's type affinity
            // then compares it with the INTEGER column.
            int ret = mDb.update(TABLE_NAME, values, PACKAGE_NAME + "=? and " + CLASS_NAME + "=? and " + TYPE + "=?",
                    new String[]{packageName, className, "" + type});
            if (ret == 0) {
                // values already holds the share time, so the insert carries all four data
                // columns.
                values.put(PACKAGE_NAME, packageName);
                values.put(CLASS_NAME, className);
                values.put(TYPE, type);
                // insert returns -1 on failure, and that result is only logged.
                long result = mDb.insert(TABLE_NAME, null, values);
                Logger.LOGD(TAG, "insertSharedApp packageName = " + packageName + " = " + result);
            } else {
                Logger.LOGD(TAG, "updateSharedApp packageName = " + packageName + ", className = " + className + " = " + ret);
            }
        } else {
            Logger.LOGD(TAG, "updateSharedLastTime db = null");
        }
    }

    /**
     * Copies every remaining cursor row into this table through the upsert, keeping each row's own
     * share time, and then closes the cursor. A null cursor only logs a count of 0. The cursor
     * must expose all four named columns, because getColumnIndex returns -1 for an absent column.
     */
    public static void dumpToThisDB(Context context, Cursor cursor) {

        long startTime = System.currentTimeMillis();
        int count = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int type = cursor.getInt(cursor.getColumnIndex(TYPE));
                String packagename = cursor.getString(cursor.getColumnIndex(PACKAGE_NAME));
                String classname = cursor.getString(cursor.getColumnIndex(CLASS_NAME));
                long shareTime = cursor.getLong(cursor.getColumnIndex(LAST_SHARE_TIME));
                upsertSharedApp(context, type, packagename, classname, shareTime);
                count++;
            }
            cursor.close();
        }

        Logger.LOGD(TAG, "dumpToThisDB count = " + count + " cost  " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Returns null only when no readable database is available; otherwise the caller owns the
     * returned cursor and must close it.
     */
    public static Cursor queryMilaLia(Context context, String[] projection, String selection,
                                         String[] selectionArgs, String sortOrder) {
        MilaLiaDbHelper helper = MilaLiaDbHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db != null) {
            return db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
        }
        return null;
    }

    public static void updateSharedLastTime(Context context, int type, String packageName, String className) {
        upsertSharedApp(context, type, packageName, className, System.currentTimeMillis());
    }

    /**
     * The singleton keeps the Context from its first creation; later calls to getInstance ignore
     * their argument.
     */
    private static class MilaLiaDbHelper extends SQLiteOpenHelper {
        private static MilaLiaDbHelper instance;

        private MilaLiaDbHelper(Context context) {
            super(context, "milalia", null, 1);
        }

        private static MilaLiaDbHelper getInstance(Context ctx) {
            if (instance == null) {
                instance = new MilaLiaDbHelper(ctx);
            }
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        private void createTable(SQLiteDatabase db) {
            // _ID comes from BaseColumns; IF NOT EXISTS makes running the statement again
            // harmless.
            String sql = "CREATE TABLE IF NOT EXISTS " +
                    TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    PACKAGE_NAME + " TEXT," +
                    CLASS_NAME + " TEXT," +
                    LAST_SHARE_TIME + " LONG," +
                    TYPE + " INTEGER" + ");";

            db.execSQL(sql);
        }

        /**
         * Empty, so no schema migration is performed between versions.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
