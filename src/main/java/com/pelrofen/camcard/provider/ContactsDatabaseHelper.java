/*
 * Builds and opens the app's SQLCipher-encrypted contacts database through a lazily created
 * singleton helper. onCreate lays down the whole version-8 schema in one pass: contacts with their
 * detail rows, groups and the relationship table that links them, accounts seeded with one row,
 * file sync state, notes and messages, plus indexes, a cleanup trigger and a per-group count view.
 * onUpgrade acts only on a move from version 7, where it drops one trigger; other old versions get
 * no schema change. Callers go through getInstance, so one helper, built with the Context from the
 * first call, is shared by all later callers.
 */
package com.pelrofen.camcard.provider;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ContactsDatabaseHelper extends SQLiteOpenHelper{
    /**
     * Database file name, used both by the constructor and by Init so the two refer to the same
     * file.
     */
    public static final String DATABASE_NAME = "cardholder.db";

    /**
     * Passcode given to the SQLCipher helper in the constructor and to Init; an existing file
     * opened with a different value than it was created with will not read.
     */
    public static final String DATABASE_PWD = "YOUR_DB_PASSCODE";

    // database version
    private static final int DATABASE_VERSION = 8;

    /**
     * The only stored version onUpgrade acts on: from this version the old groups_cleanup trigger
     * is dropped.
     */
    private static final int DATABASE_VERSION7 = 7;

    private static final int DATABASE_VERSION8 = 8;

    // singleton instance of ContactsDatabaseHelper
    static ContactsDatabaseHelper mInstance = null;

    private Context mContext;

    /**
     * Passes this class's passcode and database name to InitializeDatabaseWithPasscode; it neither
     * creates nor reads the singleton.
     */
    public static void Init(Context context) {
        InitializeDatabaseWithPasscode(context, DATABASE_PWD, DATABASE_NAME);
    }

    /**
     * Registers DATABASE_VERSION with the helper, so onCreate runs when no database exists yet and
     * onUpgrade runs when the stored version is lower than 8.
     */
    public ContactsDatabaseHelper(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION, DATABASE_PWD);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // sync_account_id defaults to -1 and recognize_state defaults to 4, which is one of the
        // states the groups_count view counts.
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY,"
                + "sort_name_pinyin TEXT," + "sort_comapny_pinyin TEXT,"
                + "sys_contact_id TEXT,"
                + "created_date INTEGER,"
                + "last_modified_time INTEGER,"
                + "recognize_state INTEGER DEFAULT 4,"
                + "batch_gray_data TEXT," + "card_source INTEGER, sync_source_id TEXT,"
                + "sync_account_id INTEGER REFERENCES accounts"
                + "(_id) DEFAULT -1,"
                + "sync_cid TEXT," + "sync_timestamp INTEGER,"
                + "sync_state INTEGER DEFAULT 1,"
                + "sync_extra_state INTEGER DEFAULT 0,"
                + "local_cloud_state INTEGER DEFAULT 0," + "cloud_task_id TEXT,"
                + "cloud_task_display INTEGER DEFAULT 0," + "hypercard_id TEXT ,"
                + "hypercard_updated INTEGER DEFAULT 0," + "hypercard_timestamp INTEGER DEFAULT 0,"
                + "hypercard__update_msgid TEXT,"
                + "cce_tags TEXT," + "sync_revision INTEGER" + ");");

        // Indexes for account filtering, name and company sort, creation date and sync state; IF
        // NOT EXISTS lets these statements run again without failing.
        db.execSQL("CREATE INDEX IF NOT EXISTS contact_index_account ON "
                + "contacts" + " ( " + "sync_account_id" + ");");

        db.execSQL("CREATE INDEX IF NOT EXISTS contact_index_name ON " + "contacts"
                + " ( " + "sort_name_pinyin" + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS contact_index_company ON "
                + "contacts" + " ( " + "sort_comapny_pinyin" + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS contact_index_date ON "
                + "contacts" + " ( "
                + "created_date" + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS contact_index_state ON "
                + "contacts" + " ( "
                + "sync_state" + ");");
        // Deleting a contact also removes its contacts_data rows and its group memberships in
        // relationship, so no row there keeps pointing at the deleted _id.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS contacts_cleanup DELETE ON "
                + "contacts" + "  BEGIN DELETE FROM "
                + "contacts_data" + " WHERE " + "contact_id"
                + " = old." + "_id" + ";" + "DELETE FROM " + "relationship"
                + " WHERE " + "contact_id" + " = old."
                + "_id" + ";" + "END");
        // Per-contact detail rows linked by contact_id, each with a content_mimetype code and
        // eighteen text slots data1 to data18; the two indexes below serve lookups by contact and
        // by that code.
        db.execSQL("CREATE TABLE contacts_data (_id INTEGER PRIMARY KEY,"
                + "contact_id INTEGER REFERENCES " + "contacts" + "(" + "_id" + "),"
                + "content_mimetype INTEGER," + "is_primary INTEGER DEFAULT 0," + "data1 TEXT,"
                + "data2 TEXT," + "data3 TEXT," + "data4 TEXT," + "data5 TEXT," + "data6 TEXT,"
                + "data7 TEXT," + "data8 TEXT," + "data9 TEXT," + "data10 TEXT," + "data11 TEXT,"
                + "data12 TEXT," + "data13 TEXT," + "data14 TEXT," + "data15 TEXT," + "data16 TEXT,"
                + "data17 TEXT," + "data18 TEXT," + "last_modified_time INTEGER," + "dirty INTEGER,"
                + "sync1 TEXT," + "sync2 TEXT" + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS contact_data_index_cid ON "
                + "contacts_data" + " ( "
                + "contact_id" + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS contact_data_index_type ON "
                + "contacts_data" + " ( "
                + "content_mimetype" + ");");

        // sync_state defaults to 1 here as for contacts; groups_count counts no members for a
        // group whose sync_state is 2.
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY," + "group_icon TEXT,"
                + "group_name TEXT," + "group_desc TEXT," + "group_pwd TEXT,"
                + "group_create_date INTEGER," + "is_visible INTEGER DEFAULT 0,"
                + "last_modified_time INTEGER," + "sync_timestamp INTEGER,"
                + "sync_state INTEGER DEFAULT 1,"
                + "sync_extra_state INTEGER DEFAULT 0,"
                + "sync_account_id INTEGER REFERENCES " + "accounts" + "("
                + "_id" + "),"
                + "sync_gid TEXT," + "sync_version INTEGER," + "should_sync INTEGER,"
                + "cate_extra_data1 TEXT," + "group_index INTEGER" + ");");

        db.execSQL("CREATE INDEX IF NOT EXISTS group_index_account ON " + "groups"
                + " ( " + "sync_account_id" + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS group_index_state ON " + "groups"
                + " ( " + "sync_state" + ");");

        // The composite primary key allows one row per group and contact pair, so a plain insert
        // of a pair that already exists fails.
        db.execSQL("CREATE TABLE " + "relationship" + " (" + "group_id"
                + " INTEGER REFERENCES " + "groups" + "("
                + "_id" + ")," + "contact_id"
                + " INTEGER REFERENCES " + "contacts" + "(" + "_id"
                + ")," + " PRIMARY KEY ("
                + "group_id" + ","
                + "contact_id" + ")" + ");");
        
        db.execSQL("CREATE INDEX IF NOT EXISTS relation_index ON "
                + "relationship" + " ( "
                + "group_id" + ");");
        //ACCOUNTS
        db.execSQL("CREATE TABLE " + "accounts" + " (" + "_id"
                + " INTEGER PRIMARY KEY," + "account_name" + " TEXT,"
                + "account_pwd" + " TEXT," + "account_state"
                + " INTEGER DEFAULT 0," + "data_revision" + " INTEGER DEFAULT 0,"
                + "data_revision2" + " INTEGER DEFAULT 0," + "group_revision"
                + " INTEGER DEFAULT 0," + "my_card_revision" + " INTEGER DEFAULT 0,"
                + "note_revision" + " INTEGER DEFAULT 0," + "note_res_revision"
                + " INTEGER DEFAULT 0," + "def_mycard" + " INTEGER DEFAULT "
                + "-1" + "," + "def_mycard_sid" + " TEXT ,"
                + "def_mcard_time" + " INTEGER ," + "def_mcard_sync_time"
                + " INTEGER," + "sync_time" + " INTEGER ," + "msg_num"
                + " INTEGER," + "account_uid" + " TEXT," + "arid" + " TEXT,"
                + "arstatus" + " INTEGER DEFAULT -1," + "account_sns_token"
                + " TEXT," + "account_sns_uid" + " TEXT," + "account_type" + " TEXT" + ");");
        // Seeds one accounts row with the default uid and account_state -1, so a fresh database
        // starts with an account row.
        db.execSQL("INSERT INTO " + "accounts" + "("
                + "account_uid" +  "," + "account_state"
                + ") VALUES ( '" + "noaccount@default" +"',"
                + "-1" + ")");

        //File State
        db.execSQL("CREATE TABLE " + "filesyncstate" + " (" + "_id"
                + " INTEGER PRIMARY KEY,"

                + "sync_account_id" + " INTEGER REFERENCES " + "accounts" + "("
                + "_id" + ")" + " DEFAULT -1,"

                + "file_uid" + " TEXT," + "sync_timestamp" + " INTEGER,"

                + "sync_state" + " INTEGER DEFAULT " + "1" + ","

                + "sync_extra_state"
                + " INTEGER DEFAULT " + "0" + ","

                + "folder" + " TEXT," + "file_name" + " TEXT,"

                + "sync_revision" + " INTEGER," + "contact_sync_id"
                + " TEXT," + "sync_priority" + " INTEGER DEFAULT 4,"

                + "extra_data1" + " TEXT" 
                + ");");

        // groups_count lists every group with a COUNT of its member contacts and is built in two
        // strings; this part selects the group columns and opens the subquery of relationship rows
        // whose contact has recognize_state 3002, 3003, 3004, 3 or 4.
        String sqlString = "CREATE VIEW groups_count AS SELECT "
                + "_id"
                + " AS "
                + "_id"
                + ","
                + "sync_gid"
                + " AS " + "sync_group_id" + ","
                + "group_name"
                + " AS "
                + "group_name"
                + ","
                + "group_desc"
                + " AS "
                + "group_desc"
                + ","
                + "sync_account_id"
                + " AS "
                + "sync_account_id"
                + ","
                + "group_index"
                + " AS "
                + "group_view_index"
                + ","
                + "COUNT("
                + "group_id"
                + ") AS "
                + "COUNT"
                + " FROM "
                + "groups"
                + " LEFT OUTER JOIN ("
                + "SELECT "
                + "group_id"
                + " FROM "
                + "relationship"
                + " WHERE ("
                + "contact_id"
                + " IN("
                + "SELECT "
                + "_id"
                + " FROM "
                + "contacts"
                + " WHERE ("
                + "recognize_state"
                + " IN("
                + "3002"
                + ","
                + "3003"
                + ","
                + "3004"
                + "," + "3" + "," + "4"
                + ")";
        // Also counts contacts whose recognize_state is at least 1000 and ends in the digit 3
        // while cloud_task_display is 1, e.g. 2003 gives 2003/1000 = 2 > 0 and 2003%10 = 3. The ON
        // clause further needs the group's sync_state to differ from 2; because this is a LEFT
        // OUTER JOIN such a group still appears, with COUNT 0, since COUNT(group_id) skips the
        // null rows.
        db.execSQL(sqlString
                + " OR ("
                + "recognize_state"
                + "/"
                + "1000"
                + ">"
                + "0"
                + "  AND "
                + "recognize_state"
                + "%"
                + "10"
                + "=" + "3" + " AND " + "cloud_task_display" + "=1)))" + ")) ON ("
                + "_id" + "=" + "group_id" + " AND " + "sync_state" + "<>"
                + "2" + " ) GROUP BY " + "_id");

        // contact_id here has no REFERENCES clause and the contacts_cleanup trigger does not touch
        // this table, so a contact's notes stay when the contact is deleted.
        db.execSQL("CREATE TABLE " + "notes" + " (" + "_id"
                + " INTEGER PRIMARY KEY," + "contact_id" + " INTEGER,"
                + "type" + " INTEGER," + "time"
                + " INTEGER," + "title" + " TEXT,"
                + "alarm_time" + " INTEGER DEFAULT 0,"

                + "data1" + " TEXT," + "data2" + " TEXT,"
                + "data3" + " TEXT,"
                + "data4" + " TEXT,"
                + "extra_data" + " TEXT" + ");");


        // Messages are tied to an account by account_id, with no foreign key, and status defaults
        // to 0.
        db.execSQL("CREATE TABLE " + "messages" + " (" + "_id"
                + " INTEGER PRIMARY KEY," + "account_id" + " INTEGER,"
                + "msg_id" + " TEXT," + "peeruid"
                + " TEXT," + "seq_num"
                + " INTEGER," + "time" + " INTEGER,"
                + "client_read_time" + " INTEGER,"
                + "user_read_time" + " INTEGER,"

                + "type" + " TEXT," + "data1" + " TEXT," + "data2" + " TEXT,"
                + "data3" + " TEXT," + "data4" + " TEXT," + "data5" + " TEXT,"
                + "data6" + " TEXT," + "data7" + " TEXT," + "data8" + " TEXT,"
                + "data9" + " TEXT," + "data10" + " TEXT," + "status" + " INTEGER DEFAULT "
                + "0" + ");");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // DROP TRIGGER has no IF EXISTS here, so if a version-7 database lacks groups_cleanup this
        // statement throws and the upgrade fails.
        if(oldVersion == DATABASE_VERSION7) {
            db.execSQL("DROP TRIGGER groups_cleanup");
        }
    }

    /**
     * return the singleton instance of ContactsDatabaseHelper.
     *
     * @param context
     *            the context.
     * @return the singleton instance.
     */
    public static synchronized ContactsDatabaseHelper getInstance(Context context) {
        // Only the first call's Context is used; later calls return the existing helper and ignore
        // their argument. synchronized stops two threads from each building a helper.
        if (mInstance == null) {
            mInstance = new ContactsDatabaseHelper(context);
        }
        return mInstance;
    }
}
