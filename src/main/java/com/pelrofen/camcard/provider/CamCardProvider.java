/*
 * Resolves each URI to a match code, and from that code derives everything else: the database
 * (getDatabase), the table or subquery (table), an extra condition with its argument (condition,
 * where, whereArgs) and the URI to notify (tableUri). query, insert, update and delete all follow
 * the same chain: match, then the helpers, then SQLite, then a change notification. Item, type,
 * person and group URIs need no code paths of their own, because their condition is put in front
 * of the caller's selection. The contacts_with_data and contacts_search codes read from the
 * CONTACTS_WITH_DATA and CONTACTS_SEARCH subqueries rather than from stored tables.
 */
package com.pelrofen.camcard.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import net.sqlcipher.database.SQLiteDatabase;

import app.message2.MessageContract;

import com.pelrofen.camcard.cardinfo.data.NoteTable;

/**
 * Content provider over CamCardDatabaseHelper's accounts and messages tables, and over the card
 * tables of ContactsDatabaseHelper named by CardContacts and NoteTable. A selection is passed to
 * SQLite as the caller wrote it, so it may carry a GROUP BY clause.
 */
public class CamCardProvider extends ContentProvider {

    /**
     * Codes 1 to 5 use CamCardDatabaseHelper and codes from 6 up use ContactsDatabaseHelper,
     * because getDatabase only compares a code with CONTACTS. A new code must therefore be
     * numbered on the matching side of that split.
     */
    private static final int ACCOUNTS = 1;
    private static final int ACCOUNT_ID = 2;
    private static final int MESSAGES = 3;
    private static final int MESSAGE_ID = 4;
    private static final int MESSAGE_TYPE = 5;
    private static final int CONTACTS = 6;
    private static final int CONTACT_ID = 7;
    private static final int CONTACTS_GROUP = 8;
    private static final int CONTACTS_DATA = 9;
    private static final int CONTACTS_DATA_ID = 10;
    private static final int CONTACTS_DATA_PERSON = 11;
    private static final int RELATIONSHIP = 12;
    private static final int GROUPS = 13;
    private static final int GROUP_ID = 14;
    private static final int GROUPS_COUNT = 15;
    private static final int FILESYNCSTATE = 16;
    private static final int FILESYNCSTATE_ID = 17;
    private static final int WITH_DATA = 18;
    private static final int WITH_DATA_GROUP = 19;
    private static final int WITH_DATA_NOTIN_GROUP = 20;
    private static final int WITH_DATA_OUTSIDE_GROUP = 21;
    private static final int SEARCH = 22;
    private static final int SEARCH_GROUP = 23;
    private static final int SEARCH_NOTIN_GROUP = 24;
    private static final int SEARCH_OUTSIDE_GROUP = 25;
    private static final int WITH_DATA_UNCONFIRM = 26;
    private static final int WITH_DATA_FAIL = 27;
    private static final int WITH_DATA_IN_RECOG = 28;
    private static final int SEARCH_UNCONFIRM = 29;
    private static final int CONTACTS_NOTIN_GROUP = 30;
    private static final int NOTES = 31;
    private static final int NOTE_ID = 32;

    /** Recognised cards, as the groups_count view counts them. */
    private static final String RECOGNIZED = "(recognize_state IN(3002,3003,3004,3,4) OR (recognize_state/1000>0"
            + " AND recognize_state%10=3 AND cloud_task_display=1))";
    /** Failed cards, as RecogningListActivity deletes them all. */
    private static final String FAILED = "((recognize_state=2) OR(recognize_state/1000=2 AND cloud_task_display=0)"
            + " OR (recognize_state%10=2  AND cloud_task_display=1))";

    /**
     * Each card with the file names of its front image (content_mimetype 12) and avatar (15).
     */
    private static final String CONTACTS_WITH_DATA = "(SELECT contacts.*,"
            + " (SELECT data1 FROM contacts_data WHERE contact_id=contacts._id AND content_mimetype=12) AS data_front,"
            + " (SELECT data1 FROM contacts_data WHERE contact_id=contacts._id AND content_mimetype=15) AS data_avatar"
            + " FROM contacts)";

    /**
     * Each data row of a card with the card's columns (_id is the card's) and the text of its
     * notes as note.
     */
    private static final String CONTACTS_SEARCH = "(SELECT contacts.*, contact_id, content_mimetype, is_primary,"
            + " data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12,"
            + " data13, data14, data15, data16, data17, data18,"
            + " (SELECT group_concat(data1, ' ') FROM notes WHERE notes.contact_id=contacts._id) AS note"
            + " FROM contacts JOIN contacts_data ON contacts._id=contacts_data.contact_id)";

    /**
     * Set once in onCreate and only read afterwards.
     */
    private UriMatcher mUriMatcher;

    /**
     * The matcher is built here, after the application's constructor has set the authority.
     */
    @Override
    public boolean onCreate() {
        // The authority is read once here, so a later setAuthority call does not change which URIs
        // match.
        String authority = CamCardContract.AUTHORITY;
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(authority, CamCardContract.Accounts.TABLE_PATH, ACCOUNTS);
        mUriMatcher.addURI(authority, CamCardContract.Accounts.TABLE_PATH_WITH_PARAM, ACCOUNT_ID);
        mUriMatcher.addURI(authority, MessageContract.TABLE_PATH, MESSAGES);
        mUriMatcher.addURI(authority, MessageContract.TABLE_PATH_WITH_PARAM, MESSAGE_ID);
        mUriMatcher.addURI(authority, MessageContract.TABLE_PATH_TYPE_WITH_PARAM, MESSAGE_TYPE);
        mUriMatcher.addURI(authority, "contacts", CONTACTS);
        // The sync paths share the plain paths' codes, so they read and write the same tables
        // under the same conditions.
        mUriMatcher.addURI(authority, "contacts/sync", CONTACTS);
        // # matches only digits, so contacts/notin_group still reaches its own code rather than
        // CONTACT_ID.
        mUriMatcher.addURI(authority, "contacts/#", CONTACT_ID);
        mUriMatcher.addURI(authority, "contacts/notin_group", CONTACTS_NOTIN_GROUP);
        mUriMatcher.addURI(authority, "contacts/group/#", CONTACTS_GROUP);
        mUriMatcher.addURI(authority, "contacts_data", CONTACTS_DATA);
        // avatar is another path to contacts_data, with the same code, table, conditions and
        // notification.
        mUriMatcher.addURI(authority, "avatar", CONTACTS_DATA);
        mUriMatcher.addURI(authority, "contacts_data/#", CONTACTS_DATA_ID);
        mUriMatcher.addURI(authority, "contacts_data/person/#", CONTACTS_DATA_PERSON);
        mUriMatcher.addURI(authority, "relationship", RELATIONSHIP);
        mUriMatcher.addURI(authority, "groups", GROUPS);
        mUriMatcher.addURI(authority, "groups/sync", GROUPS);
        mUriMatcher.addURI(authority, "groups/#", GROUP_ID);
        mUriMatcher.addURI(authority, "groups_count", GROUPS_COUNT);
        mUriMatcher.addURI(authority, "filesyncstate", FILESYNCSTATE);
        mUriMatcher.addURI(authority, "filesyncstate/#", FILESYNCSTATE_ID);
        mUriMatcher.addURI(authority, "contacts_with_data", WITH_DATA);
        mUriMatcher.addURI(authority, "contacts_with_data/group/#", WITH_DATA_GROUP);
        mUriMatcher.addURI(authority, "contacts_with_data/notin_group", WITH_DATA_NOTIN_GROUP);
        mUriMatcher.addURI(authority, "contacts_with_data/outside_group/#", WITH_DATA_OUTSIDE_GROUP);
        mUriMatcher.addURI(authority, "contacts_with_data/unconfirm", WITH_DATA_UNCONFIRM);
        mUriMatcher.addURI(authority, "contacts_with_data/fail", WITH_DATA_FAIL);
        // fail_num shares WITH_DATA_FAIL and so returns the same failed-card rows.
        mUriMatcher.addURI(authority, "contacts_with_data/fail_num", WITH_DATA_FAIL);
        mUriMatcher.addURI(authority, "contacts_with_data/in_recog", WITH_DATA_IN_RECOG);
        mUriMatcher.addURI(authority, "contacts_search", SEARCH);
        mUriMatcher.addURI(authority, "contacts_search/group/#", SEARCH_GROUP);
        mUriMatcher.addURI(authority, "contacts_search/notin_group", SEARCH_NOTIN_GROUP);
        mUriMatcher.addURI(authority, "contacts_search/outside_group/#", SEARCH_OUTSIDE_GROUP);
        mUriMatcher.addURI(authority, "contacts_search/unconfirm", SEARCH_UNCONFIRM);
        mUriMatcher.addURI(authority, NoteTable.TABLE_PATH, NOTES);
        mUriMatcher.addURI(authority, NoteTable.TABLE_PATH_WITH_PARAM, NOTE_ID);
        // No database is opened here; getDatabase opens one on the first call that needs it.
        return true;
    }

    /**
     * Closes the shared database; the next call through the provider opens it again.
     */
    public static void closeDataBase(boolean exit) {
        // A null instance means the database was never opened, so there is nothing to close. Only
        // CamCardDatabaseHelper's database is closed here.
        if (CamCardDatabaseHelper.instance != null) {
            CamCardDatabaseHelper.instance.close();
        }
    }

    /**
     * The card tables (match CONTACTS and after) are on ContactsDatabaseHelper's database.
     */
    private SQLiteDatabase getDatabase(int match) {
        // For example, CONTACTS_DATA (9) is at least CONTACTS (6), so it goes to the card database
        // opened with DATABASE_PWD, while MESSAGE_ID (4) goes to CamCardDatabaseHelper.
        if (match >= CONTACTS) {
            return ContactsDatabaseHelper.getInstance(getContext())
                    .getWritableDatabase(ContactsDatabaseHelper.DATABASE_PWD);
        }
        return CamCardDatabaseHelper.getInstance(getContext()).getWritableDatabase();
    }

    private static String table(int match) {
        // Several codes share a table and differ only by condition. View codes return a
        // parenthesised subquery, which SQLite accepts in place of a table name in FROM.
        switch (match) {
            case ACCOUNTS:
            case ACCOUNT_ID:
                return "accounts";
            case CONTACTS:
            case CONTACT_ID:
            case CONTACTS_GROUP:
            case CONTACTS_NOTIN_GROUP:
                return "contacts";
            case CONTACTS_DATA:
            case CONTACTS_DATA_ID:
            case CONTACTS_DATA_PERSON:
                return "contacts_data";
            case RELATIONSHIP:
                return "relationship";
            case GROUPS:
            case GROUP_ID:
                return "groups";
            case GROUPS_COUNT:
                return "groups_count";
            case FILESYNCSTATE:
            case FILESYNCSTATE_ID:
                return "filesyncstate";
            case NOTES:
            case NOTE_ID:
                return "notes";
            case WITH_DATA:
            case WITH_DATA_GROUP:
            case WITH_DATA_NOTIN_GROUP:
            case WITH_DATA_OUTSIDE_GROUP:
            case WITH_DATA_UNCONFIRM:
            case WITH_DATA_FAIL:
            case WITH_DATA_IN_RECOG:
                return CONTACTS_WITH_DATA;
            case SEARCH:
            case SEARCH_GROUP:
            case SEARCH_NOTIN_GROUP:
            case SEARCH_OUTSIDE_GROUP:
            case SEARCH_UNCONFIRM:
                return CONTACTS_SEARCH;
            // Reached only by MESSAGES, MESSAGE_ID and MESSAGE_TYPE, since match rejects every
            // unmatched URI before this switch runs.
            default:
                return "messages";
        }
    }

    /**
     * The base URI whose observers are told of a change, which also reaches the item and type
     * URIs under it.
     */
    private static Uri tableUri(int match) {
        // Switching on the table name makes every code that shares a table notify the same base;
        // for example, CONTACTS_DATA_PERSON and avatar both notify CardContent.CONTENT_URI.
        switch (table(match)) {
            case "accounts":
                return CamCardContract.Accounts.CONTENT_URI;
            case "contacts":
                return CardContacts.CardTable.CONTENT_URI;
            case "contacts_data":
                return CardContacts.CardContent.CONTENT_URI;
            case "relationship":
                return CardContacts.CardRelation.CONTENT_URI;
            case "groups":
                return CardContacts.Groups.CONTENT_URI;
            case "groups_count":
                return CardContacts.GroupsWithCount.CONTENT_URI;
            case "filesyncstate":
                return CardContacts.FileSyncStateTable.CONTENT_URI;
            case "notes":
                return NoteTable.CONTENT_URI;
            default:
                return MessageContract.CONTENT_URI;
        }
    }

    private int match(Uri uri) {
        // Every public method calls this first, so an unknown URI fails with an exception before
        // any database is opened.
        int match = mUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /**
     * The condition an item, type, person or group URI puts on its rows; its value, where it takes
     * one, is the URI's last segment.
     */
    private static String condition(int match) {
        // Only conditions that contain ? take the URI's last segment as their value. For example,
        // contacts/group/5 yields the relationship subquery bound to 5, while the notin_group and
        // status conditions take no value.
        switch (match) {
            case ACCOUNT_ID:
            case MESSAGE_ID:
            case CONTACT_ID:
            case CONTACTS_DATA_ID:
            case GROUP_ID:
            case FILESYNCSTATE_ID:
            case NOTE_ID:
                return "_id=?";
            case MESSAGE_TYPE:
                return "type=?";
            case CONTACTS_DATA_PERSON:
                return "contact_id=?";
            case CONTACTS_GROUP:
            case WITH_DATA_GROUP:
            case SEARCH_GROUP:
                return "_id IN (SELECT contact_id FROM relationship WHERE group_id=?)";
            case WITH_DATA_OUTSIDE_GROUP:
            case SEARCH_OUTSIDE_GROUP:
                return "_id NOT IN (SELECT contact_id FROM relationship WHERE group_id=?)";
            case WITH_DATA_NOTIN_GROUP:
            case SEARCH_NOTIN_GROUP:
                return "_id NOT IN (SELECT contact_id FROM relationship)";
            // the card lists leave out deleted cards (sync_state 2) as the callers' own selections do
            case CONTACTS_NOTIN_GROUP:
                // Unlike the WITH_DATA and SEARCH notin_group codes, which only test relationship,
                // this one also keeps only recognised cards.
                return "sync_state!=2 AND " + RECOGNIZED + " AND _id NOT IN (SELECT contact_id FROM relationship)";
            case WITH_DATA_UNCONFIRM:
            case SEARCH_UNCONFIRM:
                // as PeopleFragment's ConfrimAllCardsTask confirms them
                return "sync_state!=2 AND ((recognize_state IN(3002,3003,3)) OR (recognize_state%10=3 AND cloud_task_display=1) )";
            // For example, recognize_state 2002 with cloud_task_display 0 gives 2002/1000=2 under
            // integer division, so the card counts as failed.
            case WITH_DATA_FAIL:
                return "sync_state!=2 AND " + FAILED;
            case WITH_DATA_IN_RECOG:
                // neither recognised nor failed: still waiting for the engine or the cloud check
                return "sync_state!=2 AND NOT " + RECOGNIZED + " AND NOT " + FAILED;
            default:
                // Plain table codes add nothing, so the caller's selection and arguments pass
                // through unchanged.
                return null;
        }
    }

    /**
     * For an item, type, person or group URI, puts its condition in front of the caller's
     * selection and its value in front of the caller's arguments.
     */
    private static String where(int match, String selection) {
        String condition = condition(match);
        if (condition == null) {
            return selection;
        }
        // An empty selection leaves the condition alone, so the clause never ends in a dangling
        // AND. For example, contacts/5 with a=1 gives _id=? AND a=1.
        return TextUtils.isEmpty(selection) ? condition : condition + " AND " + selection;
    }

    private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
        // A condition without a placeholder gains no argument, which keeps the argument count
        // equal to the placeholder count.
        if (condition(match) == null || !condition(match).contains("?")) {
            return selectionArgs;
        }
        // Null arguments are treated as an empty list.
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        // The value goes first because the condition comes before the selection and ? binds by
        // position. For example, contacts_data/person/42 with arguments {"12"} gives {"42","12"}.
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        // Unlike update and delete, the selection is not wrapped in parentheses here, so text at
        // its end such as a GROUP BY stays outside the WHERE condition.
        Cursor c = getDatabase(match).query(table(match), projection, where(match, selection),
                whereArgs(match, uri, selectionArgs), null, null, sortOrder);
        // a view over several tables is told of a change in any of them
        c.setNotificationUri(getContext().getContentResolver(),
                match == GROUPS_COUNT || match == CONTACTS_GROUP || match == CONTACTS_NOTIN_GROUP
                        || table(match).startsWith("(") ? Uri.parse("content://" + CamCardContract.AUTHORITY) : uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI.
        return null;
    }

    /**
     * A row inserted through messages/type/N gets type N, one through contacts_data/person/N
     * gets contact_id N.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = match(uri);
        // Writing to a copy leaves the caller's values unchanged, and a null map still inserts a
        // row.
        ContentValues values = initialValues != null ? new ContentValues(initialValues) : new ContentValues();
        if (match == MESSAGE_TYPE) {
            // The URI's value overwrites any type or contact_id that the caller put in the values.
            values.put("type", uri.getLastPathSegment());
        } else if (match == CONTACTS_DATA_PERSON) {
            values.put("contact_id", uri.getLastPathSegment());
        }
        long rowId = getDatabase(match).insert(table(match), null, values);
        // SQLiteDatabase.insert returns -1 on failure; in that case no observer is told and the
        // caller gets null.
        if (rowId < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(tableUri(match), null);
        // The returned URI is the table's base plus the new row id; for example, an insert through
        // contacts_data/person/7 returns contacts_data/<row id>, not a person URI.
        return ContentUris.withAppendedId(tableUri(match), rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        // The parentheses keep an OR in the caller's selection under the URI's condition:
        // contacts/5 with a=1 OR b=2 becomes _id=? AND (a=1 OR b=2).
        int count = getDatabase(match).update(table(match), values,
                where(match, TextUtils.isEmpty(selection) ? selection : "(" + selection + ")"),
                whereArgs(match, uri, selectionArgs));
        // Observers are told even when no row changed and count is 0.
        getContext().getContentResolver().notifyChange(tableUri(match), null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        // A plain table URI with an empty selection passes a null WHERE, which deletes every row
        // of that table.
        int count = getDatabase(match).delete(table(match),
                where(match, TextUtils.isEmpty(selection) ? selection : "(" + selection + ")"),
                whereArgs(match, uri, selectionArgs));
        getContext().getContentResolver().notifyChange(tableUri(match), null);
        return count;
    }
}
