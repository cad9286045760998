/*
 * Exercises the card provider's URIs the way the app's screens and utilities use them. Each test
 * writes rows through the ContentResolver and reads them back with the selections those callers
 * pass. Helpers build card, account, group-relation and message rows, and ids turns a query into a
 * sorted id list string for compact comparison.
 */
package com.pelrofen.camcard.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.message2.MessageContract;

import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.cardinfo.data.NoteTable;
import com.pelrofen.camcard.fragment.LoginAccountFragment;
import com.pelrofen.util.NoteUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CamCardProviderTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void accountIsInsertedFoundAndMadeCurrent() {
        // as LoginAccountFragment stores a login
        ContentValues values = new ContentValues();
        // Only the name and uid, as a login stores them; account_state is set separately below.
        values.put("account_name", "a@example.com");
        values.put("account_uid", "uid-1");
        Uri account = cr.insert(CamCardContract.Accounts.CONTENT_URI, values);
        // as BcrApplication.updateCurrentAccountState marks it current
        ContentValues state = new ContentValues();
        state.put("account_state", 1);
        // Updating through the row's own URI changes exactly that one row.
        assertEquals(1, cr.update(account, state, null, null));

        // as BcrApplication.updateCurrentAccount finds the current account
        Cursor c = cr.query(CamCardContract.Accounts.CONTENT_URI,
                new String[]{"_id", "account_state", "account_uid", "account_name", "account_pwd"},
                "account_state>0", null, null);
        assertTrue(c.moveToNext());
        assertEquals(ContentUris.parseId(account), c.getLong(0));
        assertEquals("a@example.com", c.getString(3));
        // A second current account would fail the test here.
        assertFalse(c.moveToNext());
        c.close();
    }

    @Test
    public void messagesOfATypeAndTheNotificationListGroupedByType() {
        // as MessageUtil.insertSystemMessage writes through the type URI, which sets the type
        insertMessage(Uri.parse(MessageContract.CONTENT_URI_TYPE + "0"), 100, "old");
        insertMessage(Uri.parse(MessageContract.CONTENT_URI_TYPE + "0"), 200, "new");
        Uri share = insertMessage(Uri.parse(MessageContract.CONTENT_URI_TYPE + "6"), 150, "share");

        // as CorpCardShareListActivity reads one type, with its own selection
        Cursor c = cr.query(Uri.parse(MessageContract.CONTENT_URI_TYPE + "6"),
                new String[]{"_id", "data1"}, "status=0", null, "time DESC");
        assertEquals(1, c.getCount());
        c.close();
        ContentValues read = new ContentValues();
        read.put("status", 1);
        // Marking it read does not drop it from the grouped list, whose status-1 exclusion covers
        // type 7 only.
        assertEquals(1, cr.update(share, read, null, null));

        // as NotificationFragment lists the newest message of each type
        String selection = "_id NOT IN (SELECT _id FROM messages WHERE (type='2' AND data5=0)"
                + " OR (type='7' AND status=1) OR (type='8' AND data1=0) ) GROUP BY type";
        c = cr.query(MessageContract.CONTENT_URI, new String[]{"_id", "MAX(time)", "type", "data1"},
                selection, null, "type ASC");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // Ordering by type ASC puts type 0 first.
        assertEquals("0", c.getString(2));
        assertEquals("new", c.getString(3));
        c.close();
    }

    @Test
    public void eachCardListUriReturnsTheCardsOfItsRecognizeState() {
        // Cards in recognize_state 4, 3, 2, 2012 and 1 with sync_state 0, plus a state-2 card with
        // sync_state 2 that no list should return.
        long recognised = insertCard(4, 0);
        long unconfirmed = insertCard(3, 0);
        long failed = insertCard(2, 0);
        long cloudFailed = insertCard(2012, 0);
        long inRecognition = insertCard(1, 0);
        insertCard(2, 2); // deleted
        ContentValues name = new ContentValues();
        name.put("content_mimetype", 1);
        name.put("data1", "Ada Lane");
        // Only the unconfirmed card gets a name, so the search URI's data1 LIKE selection has
        // exactly one card to match.
        cr.insert(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, unconfirmed), name);

        // PeopleFragment's unconfirmed group, listed and searched
        assertEquals("[" + unconfirmed + "]", ids(CardContacts.CardWithDataTable.CONTENT_URI_UNCONFIRM, null));
        assertEquals("[" + unconfirmed + "]", ids(CardContacts.CardSearchTable.CONTENT_URI_UNCONFIRM, "data1 LIKE '%Ada%'"));
        // RecogningListActivity's failed cards and their count
        assertEquals("[" + failed + ", " + cloudFailed + "]", ids(CardContacts.CardWithDataTable.CONTENT_URI_FAIL, null));
        // The count URI is expected to return the same rows as the list URI.
        assertEquals("[" + failed + ", " + cloudFailed + "]", ids(CardContacts.CardWithDataTable.CONTENT_URI_FAIL_NUM, null));
        // CardSlideShowActivity from the recognising label
        assertEquals("[" + inRecognition + "]", ids(CardContacts.CardWithDataTable.CONTENT_URI_IN_RECOG, null));
        // GroupSelectedDialog's ungrouped count, as groups_count counts a group's cards
        cr.insert(CardContacts.CardRelation.CONTENT_URI, relation(unconfirmed));
        assertEquals("[" + recognised + "]", ids(CardContacts.CardTable.CONTENT_URI_NOTIN_GROUP, null));
    }

    @Test
    public void anAccountsOwnCardGivingWayToThePlaceholdersLosesItsImagesAndProfileFiles() throws Exception {
        // as LoginAccountFragment.saveAccount does when the placeholder logs into an account already on the phone
        Const.initCCDir(RuntimeEnvironment.getApplication());
        long placeholderCard = insertCard(2, 2); // a deleted card, so the lists of the other cases don't show it
        long ownCard = insertCard(1, 0);
        File image = new File(Const.PATH_CARM_IMG, "own.jpg");
        File thumb = new File(Const.CARD_FOLDER, "own_thumb.jpg");
        // A file in the profile folder of uid-2, the account whose own card is dropped.
        File profile = new File(Const.CARD_FOLDER + "uid-2/.CamCard_Profile", "p1");
        for (File f : new File[]{image, thumb, profile}) {
            f.getParentFile().mkdirs();
            assertTrue(f.createNewFile());
        }
        ContentValues photo = new ContentValues();
        // An image row (content_mimetype 12) pointing data1 at the image and data5 at the
        // thumbnail, so that both files can be found from the card.
        photo.put("content_mimetype", 12);
        photo.put("data1", image.getPath());
        photo.put("data5", thumb.getPath());
        cr.insert(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, ownCard), photo);

        // The placeholder account comes first and the account already on the phone second, each
        // with its own card as def_mycard.
        LoginAccountFragment.deleteOldAccountData(cr, account("noaccount@default", placeholderCard),
                account("uid-2", ownCard));

        assertFalse(image.exists());
        assertFalse(thumb.exists());
        assertFalse(profile.exists());
        // The own card's row is gone too, as the empty id list shows.
        assertEquals("[]", ids(CardContacts.CardTable.CONTENT_URI, "_id=" + ownCard));
    }

    @Test
    public void aDeleteThroughAPersonUriWithAnOrSelectionKeepsOtherCardsRows() {
        long card = insertCard(2, 2); // deleted cards, so the lists of the other cases don't show them
        long other = insertCard(2, 2);
        // Two cards, each with a type 12 and a type 13 row: four rows in all.
        for (long id : new long[]{card, other}) {
            for (int type : new int[]{12, 13}) {
                ContentValues image = new ContentValues();
                image.put("content_mimetype", type);
                image.put("data1", id + "_" + type + ".jpg");
                cr.insert(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, id), image);
            }
        }

        // one card's front and back image rows, through its person URI
        assertEquals(2, cr.delete(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, card),
                "content_mimetype=12 OR content_mimetype=13", null));
        // Of the four rows, the two left must both belong to the other card.
        Cursor c = cr.query(CardContacts.CardContent.CONTENT_URI, new String[]{"contact_id"}, null, null, null);
        assertEquals(2, c.getCount());
        while (c.moveToNext()) {
            assertEquals(other, c.getLong(0));
        }
        c.close();
    }

    @Test
    public void aSyncedImageNoteIsStoredUnderTheNoteFolder() {
        // as SyncUtil's note download hands a card's note document to NoteUtil
        long card = insertCard(2, 2); // a deleted card, so the lists of the other cases don't show it
        // The document holds one note of Type 1 with ResID n1.jpg, and saving it writes a row for
        // the card.
        assertTrue(NoteUtil.saveCardNoteById(RuntimeEnvironment.getApplication(),
                "{\"Notes\":[{\"Type\":1,\"Time\":1,\"ResID\":\"n1.jpg\"}]}", card));
        Cursor c = cr.query(NoteTable.CONTENT_URI, new String[]{"data1"}, "contact_id=" + card, null, null);
        assertTrue(c.moveToNext());
        // The stored path is the ResID appended to NoteUtil.IMAGEFOLDER.
        assertEquals(NoteUtil.IMAGEFOLDER + "n1.jpg", c.getString(0));
        c.close();
    }

    /**
     * Inserts a card with the given recognize and sync states and returns its id, parsed from the
     * row URI the insert returns.
     */
    private long insertCard(int recognizeState, int syncState) {
        ContentValues values = new ContentValues();
        values.put("recognize_state", recognizeState);
        values.put("sync_state", syncState);
        return ContentUris.parseId(cr.insert(CardContacts.CardTable.CONTENT_URI, values));
    }

    /**
     * Inserts an account row whose def_mycard points at myCard and returns the new row's id.
     */
    private long account(String uid, long myCard) {
        ContentValues values = new ContentValues();
        values.put("account_uid", uid);
        values.put("def_mycard", myCard);
        return ContentUris.parseId(cr.insert(CamCardContract.Accounts.CONTENT_URI, values));
    }

    /**
     * A relation row placing cardId in group 1.
     */
    private static ContentValues relation(long cardId) {
        ContentValues values = new ContentValues();
        values.put("group_id", 1);
        values.put("contact_id", cardId);
        return values;
    }

    /**
     * Returns the ids of the rows a query gives, ordered by _id, in List.toString form: "[]" when
     * there are none, "[4, 7]" for two.
     */
    private String ids(Uri uri, String selection) {
        List<Long> ids = new ArrayList<>();
        Cursor c = cr.query(uri, new String[]{"_id"}, selection, null, "_id");
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids.toString();
    }

    /**
     * Sets account_id 0 with the given time and text; the message type comes only from the URI
     * written through.
     */
    private Uri insertMessage(Uri uri, long time, String data1) {
        ContentValues values = new ContentValues();
        values.put("account_id", 0);
        values.put("time", time);
        values.put("data1", data1);
        return cr.insert(uri, values);
    }
}
