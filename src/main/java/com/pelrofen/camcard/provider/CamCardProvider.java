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

/**
 * Content provider over CamCardDatabaseHelper's accounts and messages tables. A selection is
 * passed to SQLite as the caller wrote it, so it may carry a GROUP BY clause.
 */
public class CamCardProvider extends ContentProvider {

    private static final int ACCOUNTS = 1;
    private static final int ACCOUNT_ID = 2;
    private static final int MESSAGES = 3;
    private static final int MESSAGE_ID = 4;
    private static final int MESSAGE_TYPE = 5;

    private UriMatcher mUriMatcher;

    /**
     * The matcher is built here, after the application's constructor has set the authority.
     */
    @Override
    public boolean onCreate() {
        String authority = CamCardContract.AUTHORITY;
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(authority, CamCardContract.Accounts.TABLE_PATH, ACCOUNTS);
        mUriMatcher.addURI(authority, CamCardContract.Accounts.TABLE_PATH_WITH_PARAM, ACCOUNT_ID);
        mUriMatcher.addURI(authority, MessageContract.TABLE_PATH, MESSAGES);
        mUriMatcher.addURI(authority, MessageContract.TABLE_PATH_WITH_PARAM, MESSAGE_ID);
        mUriMatcher.addURI(authority, MessageContract.TABLE_PATH_TYPE_WITH_PARAM, MESSAGE_TYPE);
        return true;
    }

    /**
     * Closes the shared database; the next call through the provider opens it again.
     */
    public static void closeDataBase(boolean exit) {
        if (CamCardDatabaseHelper.instance != null) {
            CamCardDatabaseHelper.instance.close();
        }
    }

    private SQLiteDatabase getDatabase() {
        return CamCardDatabaseHelper.getInstance(getContext()).getWritableDatabase();
    }

    private static String table(int match) {
        return match == ACCOUNTS || match == ACCOUNT_ID ? "accounts" : "messages";
    }

    /**
     * The base URI whose observers are told of a change, which also reaches the item and type
     * URIs under it.
     */
    private static Uri tableUri(int match) {
        return match == ACCOUNTS || match == ACCOUNT_ID
                ? CamCardContract.Accounts.CONTENT_URI : MessageContract.CONTENT_URI;
    }

    private int match(Uri uri) {
        int match = mUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /**
     * For an item or type URI, puts "_id=?" or "type=?" in front of the caller's selection and its
     * value in front of the caller's arguments.
     */
    private static String where(int match, String selection) {
        String column = match == ACCOUNT_ID || match == MESSAGE_ID ? "_id"
                : match == MESSAGE_TYPE ? "type" : null;
        if (column == null) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? column + "=?" : column + "=? AND " + selection;
    }

    private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
        if (match != ACCOUNT_ID && match != MESSAGE_ID && match != MESSAGE_TYPE) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        Cursor c = getDatabase().query(table(match), projection, where(match, selection),
                whereArgs(match, uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A row inserted through messages/type/N gets type N.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = match(uri);
        ContentValues values = initialValues != null ? new ContentValues(initialValues) : new ContentValues();
        if (match == MESSAGE_TYPE) {
            values.put("type", uri.getLastPathSegment());
        }
        long rowId = getDatabase().insert(table(match), null, values);
        if (rowId < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(tableUri(match), null);
        return ContentUris.withAppendedId(tableUri(match), rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = getDatabase().update(table(match), values, where(match, selection),
                whereArgs(match, uri, selectionArgs));
        getContext().getContentResolver().notifyChange(tableUri(match), null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = getDatabase().delete(table(match), where(match, selection),
                whereArgs(match, uri, selectionArgs));
        getContext().getContentResolver().notifyChange(tableUri(match), null);
        return count;
    }
}
