package com.pelrofen.camcard.provider;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelrofen.tsapp.sync.SyncService;

/**
 * Contract of the card tables of ContactsDatabaseHelper's schema (contacts, contacts_data,
 * relationship, groups, filesyncstate and the groups_count view), under the same authority as
 * CamCardContract. Columns are named by their callers.
 */
public class CardContacts {

    public static final String AUTHORITY = CamCardContract.AUTHORITY;

    private static Uri uri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    /** The contacts table. */
    public static class CardTable {
        public static final Uri CONTENT_URI = uri("contacts");
        /** Used by the sync engine. */
        public static final Uri CONTENT_URI_SYNC = uri("contacts/sync");
        /** The cards of the group whose id is appended. */
        public static final Uri CONTENT_URI_GROUP = uri("contacts/group");
        public static final Uri CONTENT_URI_NOTIN_GROUP = uri("contacts/notin_group");
    }

    /** The contacts_data table. */
    public static class CardContent {
        public static final Uri CONTENT_URI = uri("contacts_data");
        /** The data rows of the card whose id is appended. */
        public static final Uri CONTENT_URI_PERSON = uri("contacts_data/person");
    }

    /** The relationship table: which card is in which group. */
    public static class CardRelation {
        public static final Uri CONTENT_URI = uri("relationship");
    }

    /** The accounts table, the same as CamCardContract.Accounts. */
    public static class Accounts extends CamCardContract.Accounts {
    }

    /** The groups table. */
    public static class Groups {
        public static final Uri CONTENT_URI = uri("groups");
        public static final Uri CONTENT_URI_SYNC = uri("groups/sync");
    }

    /** The groups_count view. */
    public static class GroupsWithCount {
        public static final Uri CONTENT_URI = uri("groups_count");
    }

    /** The filesyncstate table. */
    public static class FileSyncStateTable {
        public static final Uri CONTENT_URI = uri("filesyncstate");
    }

    /** The card images. */
    public static class Avatar {
        public static final Uri CONTENT_URI = uri("avatar");
    }

    /** Cards joined with their data rows. */
    public static class CardWithDataTable {
        public static final Uri CONTENT_URI = uri("contacts_with_data");
        public static final Uri CONTENT_URI_GROUP = uri("contacts_with_data/group");
        public static final Uri CONTENT_URI_NOTIN_GROUP = uri("contacts_with_data/notin_group");
        public static final Uri CONTENT_URI_OUTSIDE_GROUP = uri("contacts_with_data/outside_group");
        public static final Uri CONTENT_URI_UNCONFIRM = uri("contacts_with_data/unconfirm");
        public static final Uri CONTENT_URI_FAIL = uri("contacts_with_data/fail");
        public static final Uri CONTENT_URI_FAIL_NUM = uri("contacts_with_data/fail_num");
        public static final Uri CONTENT_URI_IN_RECOG = uri("contacts_with_data/in_recog");
    }

    /** The card search. */
    public static class CardSearchTable {
        public static final Uri CONTENT_URI = uri("contacts_search");
        public static final Uri CONTENT_URI_GROUP = uri("contacts_search/group");
        public static final Uri CONTENT_URI_NOTIN_GROUP = uri("contacts_search/notin_group");
        public static final Uri CONTENT_URI_OUTSIDE_GROUP = uri("contacts_search/outside_group");
        public static final Uri CONTENT_URI_UNCONFIRM = uri("contacts_search/unconfirm");
    }

    public static void requestSync(Context context) {
        requestSync(context, false);
    }

    /**
     * A manual request syncs at once; an automatic one lets SyncService wait.
     */
    public static void requestSync(Context context, boolean manual) {
        startSync(context, manual ? SyncService.ACTION_SYNC_MANUAL : SyncService.ACTION_SYNC_AUTO);
    }

    /**
     * Syncs even when nothing has been requested since SyncService started.
     */
    public static void requestForcedSync(Context context) {
        startSync(context, SyncService.ACTION_SYNC_AUTO_MUST);
    }

    private static void startSync(Context context, String action) {
        Intent sync = new Intent(context, SyncService.class);
        sync.setAction(action);
        context.startService(sync);
    }

    /**
     * Sets a card's sync_state (0 synced, 1 new, 2 deleted, 3 changed, -1 listed for upload).
     * A change made by the user (byUser) also stamps last_modified_time.
     */
    public static void updateContactSyncStat(Context context, long id, int state, boolean byUser) {
        context.getContentResolver().update(ContentUris.withAppendedId(CardTable.CONTENT_URI, id),
                syncStat(state, byUser), null, null);
    }

    /**
     * The same change as updateContactSyncStat, as one operation of a batch.
     */
    public static ContentProviderOperation getUpdateContactSyncStatOpe(Context context, long id, int state,
                                                                      boolean byUser) {
        return ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CardTable.CONTENT_URI, id))
                .withValues(syncStat(state, byUser)).build();
    }

    /**
     * Sets a group's sync_state, as updateContactSyncStat does for a card.
     */
    public static void updateGroupSyncStat(Context context, long id, int state, boolean byUser) {
        context.getContentResolver().update(ContentUris.withAppendedId(Groups.CONTENT_URI, id),
                syncStat(state, byUser), null, null);
    }

    private static ContentValues syncStat(int state, boolean byUser) {
        ContentValues values = new ContentValues();
        values.put("sync_state", state);
        if (byUser) {
            values.put("last_modified_time", System.currentTimeMillis());
        }
        return values;
    }
}
