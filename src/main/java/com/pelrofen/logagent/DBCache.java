/*
 * Caches log entries in a private SQLite table for later resending. Each row stores the shared
 * base data and the single event as JSON text, plus a time and an auto-assigned _id. Every 101st
 * insert triggers a size check that trims the lowest ids once the table passes 1100 rows. Loads
 * and deletes work by _id, so callers pair loadFromCache with deleteFromCache using the ids from
 * the returned LogData.
 */
package com.pelrofen.logagent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class DBCache {

    final String DATABASE = "logagent.db";

    final String TABLE = "logs";

    final String COLUMN_BASE_DATA = "base_data";

    final String COLUMN_LOG_DATA = "log_data";

    final String COLUMN_TIME = "time";

    final String COLUMN__ID = "_id";

    /**
     * Size target used only through its multiples: 100 inserts between checks and a trim threshold
     * of 1100 rows.
     */
    final int MAX_LOG_SIZE = 1000;

    /**
     * Counts inserts since the last size check; saveToCache resets it to 0.
     */
    int insertCount = 0;

    SQLiteDatabase mDB;

    Context mContext;

    /**
     * Opens or creates the database on every construction; IF NOT EXISTS keeps any existing rows.
     * Without AUTOINCREMENT, SQLite assigns each new _id as one above the current largest.
     */
    public DBCache(Context context) {
        SQLiteDatabase sqldb = context.openOrCreateDatabase(
                DATABASE, Context.MODE_PRIVATE, null);
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + COLUMN__ID + " INTEGER PRIMARY KEY, "
                + COLUMN_TIME + " INTEGER, "
                + COLUMN_BASE_DATA + " TEXT, "
                + COLUMN_LOG_DATA + " TEXT);";
        sqldb.execSQL(sql);
        mDB = sqldb;
    }
    
    // drops the oldest 100 rows once the table grows past 1.1 times the size limit
    private void maxCountCheck(){
        Cursor cursor = mDB.query(TABLE, new String[]{COLUMN__ID}, null, null, null, null, " " + COLUMN__ID + " ASC ", null);
        long id = -1;
        if (cursor != null) {
            // MAX_LOG_SIZE*1.1f is 1100.0f, so 1101 or more rows trigger a trim. Position 100 is
            // the 101st-smallest id, and every row with an id up to and including it is deleted.
            if (cursor.getCount() > (MAX_LOG_SIZE*1.1f) && cursor.moveToPosition(100)) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        // id stays -1 when the count is under the threshold or the cursor cannot reach position
        // 100, and then nothing is deleted.
        if (id > 0) {
            String where = COLUMN__ID + " <= " + id;
            mDB.delete(TABLE, where, null);
        }
    }

    public void close() {
        mDB.close();
    }

    public int deleteFromCache(long[] ids) {
        int result = 0;
        if (ids != null && ids.length > 0) {
            // Arrays.toString turns {4, 7} into "[4, 7]", and the bracket swap gives "_id IN (4,
            // 7)".
            String where = COLUMN__ID + " IN " + Arrays.toString(ids).replace('[', '(').replace(']', ')');
            result = mDB.delete(TABLE, where, null);
        }
        // Returns the number of rows deleted; a null or empty array returns 0 without touching the
        // database.
        return result;
    }

    public ArrayList<LogData> loadFromCache(int max) {
        // A max of 0 or less passes a null limit, so every row is read. The query gives no ORDER
        // BY, so row order is left to SQLite.
        String limit = max > 0 ? " " + max : null;
        Cursor cursor = mDB.query(TABLE,
                new String[] { COLUMN__ID, COLUMN_TIME, COLUMN_BASE_DATA, COLUMN_LOG_DATA }, null, null, null, null, null, limit);
        if (cursor != null) {
            ArrayList<LogData> result = new ArrayList<LogData>(cursor.getCount());
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                long time = cursor.getLong(1);
                String base = cursor.getString(2);
                String log = cursor.getString(3);
                result.add(new LogData(id, time, base, log));
            }
            cursor.close();
            // Each row is rebuilt through LogData's string constructor, which parses both JSON
            // columns back into objects.
            return result;
        }
        return null;
    }
    
    
    /**
     * baseData and logData must be non-null, because toString is called on both. The returned id
     * is the new row id, or -1 if the insert failed.
     */
    public long saveToCache(JSONObject baseData, JSONObject logData, long time) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_TIME, time);
        contentValues.put(COLUMN_BASE_DATA, baseData.toString());
        contentValues.put(COLUMN_LOG_DATA, logData.toString());
        long id = mDB.insert(TABLE, null, contentValues);
        insertCount++;
        // The count is checked against 100.0f, so the size check runs on the 101st insert after
        // the last reset.
        if (insertCount > (MAX_LOG_SIZE*0.1f)) {
            maxCountCheck();
            insertCount = 0;
        }
        return id;
    }
}
