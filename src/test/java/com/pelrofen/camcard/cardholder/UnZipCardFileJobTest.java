/*
 * Exercises UnZipCardFileActivity, the import screen, with an account stored before each test.
 * Each import test builds the screen from an intent carrying either a vCard file URI or a share
 * link. It waits until the name label shows text, taps save and waits for the screen to finish. It
 * then checks the card provider tables through the ContentResolver. The idle helper alternates a
 * 50 ms sleep with draining the main looper, so background loading can post its results. One test
 * instead inserts a CardItem.CardItems row directly and reads its stored image back through
 * openInputStream.
 */
package com.pelrofen.camcard.cardholder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.pelrofen.camcard.BcrCaptureActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.provider.CardContacts;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.util.CardShareHelper;
import stubs.server.AccountServer;
import stubs.server.StubServer;

/** Importing a vCard file opened in the app, or a share link's card package, stores the cards in the card tables. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class UnZipCardFileJobTest {

    @Before
    public void loggedIn() throws Exception {
        // Runs before each test, so every test starts with an account stored under this uid and
        // address.
        TeamLogin.storeAccount("uid-cards", "cards@corp.example", null);
    }

    /** Opens the import screen, saves the card it shows and waits for it to close. */
    private static void openAndSave(Intent intent) throws InterruptedException {
        // setup drives create, start and resume, so the screen starts loading the card as soon as
        // it is built.
        UnZipCardFileActivity activity = Robolectric.buildActivity(UnZipCardFileActivity.class, intent)
                .setup().get();
        TextView name = activity.findViewById(R.id.import_label_name);
        // The name label gets text once the card has been read; up to 100 rounds of about 50 ms
        // give loading roughly 5 seconds, and save is tapped after the loop either way.
        for (int i = 0; i < 100 && name.length() == 0; i++) {
            idle();
        }
        activity.findViewById(R.id.import_intro_save_btn).performClick();
        // Saving also completes through posted work, so the same bounded wait is repeated until
        // the screen finishes.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            idle();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aVCardFileOpenedInTheAppIsSavedAsACard() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // createTempFile gives each run a fresh file name, so the URI differs between tests.
        File vcf = File.createTempFile("card", ".vcf");
        Files.write(vcf.toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lane;Ada;;;\r\nFN:Ada Lane\r\n"
                + "ORG:Lane Works\r\nTEL;TYPE=WORK:+1 555 0100\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8));
        // as the system opens a vCard file with the app
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(vcf), "text/x-vcard");
        openAndSave(intent);

        Cursor c = cr.query(CardContacts.CardTable.CONTENT_URI, new String[]{"_id"}, null, null, null);
        // An exact count of 1 over all of CardTable relies on this being the only card stored at
        // this point of the test.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        long cardId = c.getLong(0);
        c.close();
        // A card's person content is addressed by appending its id to CONTENT_URI_PERSON; the
        // organisation may sit in data1, data2 or data3, so all three columns are matched.
        c = cr.query(Uri.withAppendedPath(CardContacts.CardContent.CONTENT_URI_PERSON, String.valueOf(cardId)),
                new String[]{"_id"}, "data1 LIKE ? OR data2 LIKE ? OR data3 LIKE ?",
                new String[]{"%Lane Works%", "%Lane Works%", "%Lane Works%"}, null);
        assertEquals(1, c.getCount());
        c.close();
        // as PeopleFragment lists all cards, with the card image drawn at saving
        c = cr.query(CardContacts.CardWithDataTable.CONTENT_URI, new String[]{"_id", "data_front"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(cardId, c.getLong(0));
        // data_front holds the file name of the image drawn at saving, so only its .jpg ending is
        // checked.
        assertTrue(c.getString(1).endsWith(".jpg"));
        c.close();
    }

    @Test
    public void aPauseWhileTheCardIsShownDoesNotImportTheFileAgain() throws Exception {
        // Counts first instead of assuming an empty table; a second import triggered by resume
        // would show up as more than before + 1 at the end.
        int before = cards();
        File vcf = File.createTempFile("card", ".vcf");
        Files.write(vcf.toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lane;Ada;;;\r\nFN:Ada Lane\r\nEND:VCARD\r\n")
                .getBytes(StandardCharsets.UTF_8));
        ActivityController<UnZipCardFileActivity> screen = Robolectric.buildActivity(UnZipCardFileActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(vcf), "text/x-vcard")).setup();
        TextView name = screen.get().findViewById(R.id.import_label_name);
        for (int i = 0; i < 100 && name.length() == 0; i++) {
            idle();
        }
        // the screen goes off and on again while the card is shown
        screen.pause().resume();
        // A fixed 20 rounds, about one second, give any reload that resume might start time to run
        // before save is tapped.
        for (int i = 0; i < 20; i++) {
            idle();
        }
        // the one card is saved and the screen closes
        screen.get().findViewById(R.id.import_intro_save_btn).performClick();
        for (int i = 0; i < 100 && !screen.get().isFinishing(); i++) {
            idle();
        }
        assertTrue(screen.get().isFinishing());
        assertEquals(before + 1, cards());
    }

    /**
     * Counts every row in CardTable; try-with-resources closes the cursor after getCount.
     */
    private static int cards() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CardContacts.CardTable.CONTENT_URI,
                new String[]{"_id"}, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void aShareLinkOnTheAccountServerImportsTheCardsOfItsPackage() throws Exception {
        // my card, packed as the share dialog packs it, on the account stand-in's download host
        new File(Const.DIR_PRIVATE).mkdirs();
        // The folder is created first because Files.write fails when the parent directory is
        // missing.
        Files.write(new File(Const.DIR_PRIVATE + "mycard.vcf").toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\n"
                + "N:Park;Eve;;;\r\nFN:Eve Park\r\nORG:Park Co\r\nX-IS-CARD-TEMPLATE:default\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8));
        // zipCardContent returns the path of the package file; its bytes are published on
        // AccountServer as k1.tar.
        String tar = CardShareHelper.zipCardContent(RuntimeEnvironment.getApplication(), CardShareHelper.getMyCardContent());
        // The returned address becomes the link's dat_url parameter: the import intent carries,
        // under extra_data, the server URL plus SHARED_CARD_URL, the key k1 and that address.
        String datUrl = AccountServer.get().publishFile("k1.tar", Files.readAllBytes(new File(tar).toPath()));
        // as BcrCaptureActivity opens a scanned share link
        openAndSave(new Intent().putExtra("extra_data", StubServer.get().url() + BcrCaptureActivity.SHARED_CARD_URL
                + "k1&dat_url=" + datUrl));

        // Exactly one content row with content_mimetype 1 must carry the packed vCard's FN value
        // in data1.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CardContacts.CardContent.CONTENT_URI,
                new String[]{"_id"}, "content_mimetype=1 AND data1=?", new String[]{"Eve Park"}, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void aCardOfTheOldCardHolderOpensAsItsOriginalImage() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // This Const is com.pelrofen.camcard.Const, not the enterprise util Const imported above;
        // only the file name goes into card_org_img.
        File image = new File(com.pelrofen.camcard.Const.BCR_IMG_STORAGE_DIR, "old_card.jpg");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        ContentValues values = new ContentValues();
        values.put("card_org_img", image.getName());
        Uri card = cr.insert(CardItem.CardItems.CONTENT_URI, values);

        // Opening the inserted row's URI must resolve card_org_img against that folder and return
        // exactly the three bytes written.
        try (InputStream in = cr.openInputStream(card)) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
    }

    /**
     * Sleeps first so background threads can post, then runs everything queued on the main looper;
     * callers wrap it in their own bounded loops.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
