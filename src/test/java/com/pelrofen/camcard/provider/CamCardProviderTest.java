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
        values.put("account_name", "a@example.com");
        values.put("account_uid", "uid-1");
        Uri account = cr.insert(CamCardContract.Accounts.CONTENT_URI, values);
        // as BcrApplication.updateCurrentAccountState marks it current
        ContentValues state = new ContentValues();
        state.put("account_state", 1);
        assertEquals(1, cr.update(account, state, null, null));

        // as BcrApplication.updateCurrentAccount finds the current account
        Cursor c = cr.query(CamCardContract.Accounts.CONTENT_URI,
                new String[]{"_id", "account_state", "account_uid", "account_name", "account_pwd"},
                "account_state>0", null, null);
        assertTrue(c.moveToNext());
        assertEquals(ContentUris.parseId(account), c.getLong(0));
        assertEquals("a@example.com", c.getString(3));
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
        assertEquals(1, cr.update(share, read, null, null));

        // as NotificationFragment lists the newest message of each type
        String selection = "_id NOT IN (SELECT _id FROM messages WHERE (type='2' AND data5=0)"
                + " OR (type='7' AND status=1) OR (type='8' AND data1=0) ) GROUP BY type";
        c = cr.query(MessageContract.CONTENT_URI, new String[]{"_id", "MAX(time)", "type", "data1"},
                selection, null, "type ASC");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("0", c.getString(2));
        assertEquals("new", c.getString(3));
        c.close();
    }

    private Uri insertMessage(Uri uri, long time, String data1) {
        ContentValues values = new ContentValues();
        values.put("account_id", 0);
        values.put("time", time);
        values.put("data1", data1);
        return cr.insert(uri, values);
    }
}
