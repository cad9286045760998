/*
 * Manages the SQLCipher-encrypted local database through one shared helper. Init loads the native
 * libraries, getInstance creates the helper once, and the readable and writable overrides open the
 * database with DATABASE_PWD as the key. A fresh install at schema version 9 gets an accounts
 * table, a messages table and one placeholder account row. An upgrade from version 7 or 8 drops
 * the older contact, group, note and sync objects, then hands the open database to a
 * LocalContactSyncTask on a new thread.
 */
package com.pelrofen.camcard.provider;

import android.content.Context;

import app.sync.local.LocalContactSyncTask;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * An instance of this class is obtained to access the CamCard database
 *
 */
public class CamCardDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Set once by getInstance and never cleared, so every later caller shares this helper.
     */
    static CamCardDatabaseHelper instance ;

    public static final String DATABASE_PWD = "camcard.db";
    public static final String DATABASE_NAME = "camcard.db";
    private Context context = null;
    public CamCardDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 9);
        this.context = context;
    }



    /**
     * Loads the SQLCipher native libraries, which has to happen before the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public static void Init(Context context) {
        SQLiteDatabase.loadLibs(context);
    }

    /**
     * Only the context from the first call is kept; contexts passed on later calls are ignored.
     * The method is synchronized so two threads cannot both see null and build two helpers.
     */
    public static synchronized CamCardDatabaseHelper getInstance(Context context) {

        if (instance == null)
        {
            instance = new CamCardDatabaseHelper(context);
        }

        return instance;
    }

    /**
     * Supplies DATABASE_PWD to the SQLCipher open call, so callers can use the no-argument form as
     * they would with plain SQLite.
     */
    public synchronized SQLiteDatabase getReadableDatabase() {

        return super.getReadableDatabase(DATABASE_PWD);
    }

    public synchronized SQLiteDatabase getWritableDatabase() {

        return super.getWritableDatabase(DATABASE_PWD);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE accounts ("
                + "_id INTEGER PRIMARY KEY,"
                + "account_name TEXT,"
                + "account_pwd TEXT,"
                + "account_state INTEGER DEFAULT 0,"
                + "data_revision INTEGER DEFAULT 0,"
                + "data_revision2 INTEGER DEFAULT 0,"
                + "group_revision INTEGER DEFAULT 0,"
                + "my_card_revision INTEGER DEFAULT 0,"
                + "note_revision INTEGER DEFAULT 0,"
                + "note_res_revision INTEGER DEFAULT 0,"

                + "def_mycard INTEGER DEFAULT -1,"
                + "def_mycard_sid TEXT ," //默认名片的Sid
                + "def_mcard_time INTEGER ," //默认名片的创建时间
                + "def_mcard_sync_time INTEGER,"
                + "sync_time INTEGER ," //上次更新的同步时间
                + "msg_num INTEGER,"
                + "account_uid TEXT,"
                + "arid TEXT,"
                + "arstatus INTEGER DEFAULT -1,"
                + "account_sns_token TEXT,"
                + "account_sns_uid TEXT,"
                + "account_type TEXT"
                + ");");
        // Seeds a placeholder account row with account_uid 'noaccount@default' and account_state
        // -1. Every other column takes its default: def_mycard and arstatus become -1, and each
        // revision column becomes 0.
        db.execSQL("INSERT INTO accounts(account_uid,account_state) VALUES " +
                "( 'noaccount@default',-1)");
        db.execSQL("CREATE TABLE messages ("
                + "_id INTEGER PRIMARY KEY,"
                + "account_id INTEGER,"
                + "msg_id TEXT,"
                + "peeruid TEXT,"
                + "seq_num INTEGER,"
                + "time INTEGER,"
                + "client_read_time INTEGER,"
                + "user_read_time INTEGER,"
                + "type TEXT,"
                + "data1 TEXT,"
                + "data2 TEXT,"
                + "data3 TEXT,"
                + "data4 TEXT,"
                + "data5 TEXT,"
                + "data6 TEXT,"
                + "data7 TEXT,"
                + "data8 TEXT,"
                + "data9 TEXT,"
                + "data10 TEXT,"
                + "status INTEGER DEFAULT 0"
                + ");");
    }

    /**
     * Only oldVersion 7 or 8 changes anything. For any other value, such as 6, the method returns
     * without touching the schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
       // From 7 the trigger is dropped first, and then the version-8 drops run as they do when
       // starting from 8.
       if (oldVersion==7) {
           db.execSQL("DROP TRIGGER groups_cleanup");
       }
       if (oldVersion == 7 || oldVersion == 8) {
           // IF EXISTS lets each drop succeed whether or not the object was ever created, so a
           // database that lacks some of these objects still upgrades.
           db.execSQL("DROP INDEX IF EXISTS contact_index_account");
           db.execSQL("DROP INDEX IF EXISTS contact_index_name");
           db.execSQL("DROP INDEX IF EXISTS contact_index_company");
           db.execSQL("DROP INDEX IF EXISTS contact_index_date");
           db.execSQL("DROP INDEX IF EXISTS contact_index_state");
           db.execSQL("DROP TRIGGER IF EXISTS contacts_cleanup");
           db.execSQL("DROP INDEX IF EXISTS contact_data_index_cid");
           db.execSQL("DROP INDEX IF EXISTS contact_data_index_type");
           db.execSQL("DROP INDEX IF EXISTS group_index_account");
           db.execSQL("DROP INDEX IF EXISTS group_index_state");
           db.execSQL("DROP INDEX IF EXISTS relation_index");
           db.execSQL("DROP VIEW IF EXISTS groups_count");
           db.execSQL("DROP TABLE IF EXISTS relationship");
           db.execSQL("DROP TABLE IF EXISTS groups");
           db.execSQL("DROP TABLE IF EXISTS filesyncstate");
           db.execSQL("DROP TABLE IF EXISTS notes");
           // The sync task receives the same db handle that is being upgraded and runs on its own
           // thread, so onUpgrade returns without waiting for it.
           new Thread(new LocalContactSyncTask(context, db)).start();
       }
    }

}
