/*
 * Writes a version-7 database file by hand, with an accounts row, a groups table and a trigger on
 * that table. It then opens the file through CamCardDatabaseHelper so the upgrade runs. Finally it
 * checks that the trigger is gone, the version is 9 and the account row survives.
 */
package com.pelrofen.camcard.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CamCardDatabaseHelperTest {

    @Test
    public void version7DatabaseIsUpgradedAndKeepsItsAccounts() {
        Context context = RuntimeEnvironment.getApplication();
        // The databases folder is made first so openOrCreateDatabase has a folder to create the
        // file in.
        context.getDatabasePath(CamCardDatabaseHelper.DATABASE_NAME).getParentFile().mkdirs();
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath(CamCardDatabaseHelper.DATABASE_NAME), null);
        old.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, account_uid TEXT, account_state INTEGER)");
        old.execSQL("INSERT INTO accounts (account_uid, account_state) VALUES ('uid-7', 1)");
        old.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY)");
        old.execSQL("CREATE TRIGGER groups_cleanup DELETE ON groups BEGIN SELECT 1; END");
        // Version 7 is what the helper finds on open, so it upgrades from there.
        old.setVersion(7);
        old.close();

        CamCardDatabaseHelper.Init(context);
        // getWritableDatabase opens the file and runs the upgrade. sqlite_master lists the trigger
        // only if it still exists.
        Cursor c = new CamCardDatabaseHelper(context).getWritableDatabase()
                .query("sqlite_master", new String[]{"name"}, "name='groups_cleanup'", null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        // Reopened read-only, apart from the helper, to read the stored version and the kept row.
        android.database.sqlite.SQLiteDatabase upgraded = android.database.sqlite.SQLiteDatabase.openDatabase(
                context.getDatabasePath(CamCardDatabaseHelper.DATABASE_NAME).getPath(), null,
                android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        assertEquals(9, upgraded.getVersion());
        c = upgraded.rawQuery("SELECT account_uid FROM accounts", null);
        assertTrue(c.moveToFirst());
        assertEquals("uid-7", c.getString(0));
        c.close();
        upgraded.close();
    }
}
