/*
 * Drives the card holder's screens under Robolectric. Each test writes rows straight through the
 * ContentResolver into the card tables, builds an activity or fragment over them, steps the main
 * looper, and checks what the screen shows or which intent leaves the app. Tests that reach the
 * network route stub server paths to handlers that hold their reply on latches, so the order of
 * request, user action and answer is fixed. Camera and sharing tests open the content Uri they
 * were handed through the app's own FileProvider, and texts flattens a view tree into bracketed
 * strings for the text checks.
 */
package com.pelrofen.camcard.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.ViewImageActivity;
import com.pelrofen.camcard.cardinfo.fragments.CardInfoImageFragment;
import com.pelrofen.camcard.cardinfo.fragments.NoteFragment;
import com.pelrofen.camcard.enterprise.CaptureMoreJobsTest;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.camcard.fragment.NoteEditDialogFragment;
import com.pelrofen.camcard.main.fragments.CreateCardDialogFragment;
import com.pelrofen.camcard.mycard.ShareCardFragmentDialog;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.tsapp.sync.SyncService;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/** The card holder's main screen lists the cards in the card tables; a card's own screen shows its image and notes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class CardHolderScreenTest {

    /** The roots each test's app gave FileProvider are dropped for the tests after it. */
    @After
    public void forgetFileProviderRoots() throws Exception {
        CaptureMoreJobsTest.forgetFileProviderRoots();
    }

    @Test
    public void theCardHolderListsACardFromTheTables() throws Exception {
        // as on a device, a spinner tells its listener of a selection when it is laid out
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The card below is tagged with getCurrentAccountId, which is read after an account has
        // been stored here.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        TeamLogin.storeAccount("uid-holder", "holder@corp.example", null);
        // the sync service the menu binds to, as the system hands it over
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
                Robolectric.buildService(SyncService.class).create().get().onBind(null));
        // A card row with recognize_state 4, which CamCardProviderTest treats as recognised,
        // belonging to the current account.
        ContentValues card = new ContentValues();
        card.put("recognize_state", 4);
        card.put("created_date", System.currentTimeMillis());
        card.put("sync_account_id", app.getCurrentAccountId());
        long id = ContentUris.parseId(cr.insert(CardContacts.CardTable.CONTENT_URI, card));
        // The card id travels in the person URI rather than in a contact_id value.
        ContentValues name = new ContentValues();
        name.put("content_mimetype", 1);
        name.put("data1", "Ada Lane");
        cr.insert(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, id), name);

        // setup takes the activity through create, start and resume to visible, so the list is
        // attached before the polling below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview_peoplelist)).getRefreshableView();
        // Up to 100 rounds of 50 ms, about 5 s. Each round lets other threads work, then drains
        // the main looper so results posted there reach the adapter. The loop stops at the first
        // row.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The brackets from texts make the check match one TextView's whole text, not part of a
        // longer one.
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("[Ada Lane]"));
        // Undoes the property set at the start, so later tests get Robolectric's default spinner
        // behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void leavingACardWhileItsHypercardIsLookedUpKeepsTheAppRunning() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        TeamLogin.pointAtTheStandIns(null);
        // The server handler releases asked when it starts. The test releases left once the
        // fragment is gone, and the handler waits up to 10 s for that.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch left = new CountDownLatch(1);
        // the server finds the card's hypercard, but answers only once the user has left the card
        for (String prefix : new String[]{"", "/user"}) {
            // The same handler serves the path with and without the /user prefix, so the request
            // is held whichever of the two the client uses.
            StubServer.get().route(prefix + "/card/query_card_5d", ex -> {
                asked.countDown();
                try {
                    left.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared; the handler still answers
                    // afterwards.
                    Thread.currentThread().interrupt();
                }
                // The answer carries a revision header of 0 and an empty body.
                ex.getResponseHeaders().set("X-IS-Revision", "0");
                StubServer.reply(ex, 200, "application/octet-stream", new byte[0]);
            });
        }
        ContentValues card = new ContentValues();
        card.put("created_date", System.currentTimeMillis());
        // nanoTime makes the hypercard id differ from run to run.
        card.put("hypercard_id", "hyper" + System.nanoTime());
        long id = ContentUris.parseId(cr.insert(CardContacts.CardTable.CONTENT_URI, card));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CardInfoImageFragment image = CardInfoImageFragment.newInstance(id, 0, null, null, -1, 11);
        // commitNow runs the add transaction at once rather than posting it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, image).commitNow();
        // Polls for up to about 5 s for the lookup request to reach the server.
        for (int i = 0; i < 100 && asked.getCount() > 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the request never arrived, so the removal below really happens while the lookup
        // is in flight.
        assertEquals(0, asked.getCount());
        // The fragment is removed while the server thread still holds its answer.
        activity.getSupportFragmentManager().beginTransaction().remove(image).commitNow();
        // the answer reaches the card the user left, and the app goes on
        left.countDown();
        // About 1 s of sleeping and draining the main looper lets the late answer arrive and be
        // handled. An exception raised on the main looper here would fail the test.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void capturingAPhotoNoteHandsTheCameraAContentUriOfTheApp() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NoteFragment notes = NoteFragment.newInstance(1);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, notes).commitNow();
        // addImageNote shows a dialog of choices. Item 0 is the one that starts the camera, as the
        // intent checked below shows.
        notes.addImageNote();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The camera is started for a result, so its intent is taken from the for-result queue.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;

        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The authority is the package name plus .fileprovider.provider, which is the app's
        // FileProvider.
        assertEquals(activity.getPackageName() + ".fileprovider.provider", output.getAuthority());
        // the app's provider resolves it to a new file in the folder the note is then made from
        File tmp = new File(Const.CARD_TMP_FOLDER);
        // The folder is made first because File.list returns null for a missing folder.
        tmp.mkdirs();
        int files = tmp.list().length;
        // Opening and closing a write stream on the Uri creates the file, so the folder's count
        // grows by exactly one.
        activity.getContentResolver().openOutputStream(output).close();
        assertEquals(files + 1, tmp.list().length);
    }

    @Test
    public void aCardsNoteBeingEditedIsShownAgainWhenTheScreenIsRecreated() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues card = new ContentValues();
        card.put("created_date", System.currentTimeMillis());
        long id = ContentUris.parseId(cr.insert(CardContacts.CardTable.CONTENT_URI, card));
        ContentValues note = new ContentValues();
        // A note row (content_mimetype 8) tied to the card by an explicit contact_id, inserted
        // through the plain content URI.
        note.put("content_mimetype", 8);
        note.put("contact_id", id);
        note.put("data1", "Met at the fair");
        cr.insert(CardContacts.CardContent.CONTENT_URI, note);

        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The tag "note" is how the rebuilt dialog is found again after recreation.
        NoteEditDialogFragment.newInstance(id).show(screen.get().getSupportFragmentManager(), "note");
        // Idling lets the show transaction commit before the screen is recreated.
        shadowOf(Looper.getMainLooper()).idle();
        // a rotation: the fragment manager makes the open dialog again
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment found by tag is the instance the fragment manager rebuilt. Its dialog
        // window must show the note text again.
        DialogFragment edit = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("note");
        assertTrue(texts(edit.getDialog().getWindow().getDecorView()).contains("[Met at the fair]"));
    }

    @Test
    public void closingTheNoteDialogRightAfterOpeningItKeepsTheAppRunning() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues card = new ContentValues();
        card.put("created_date", System.currentTimeMillis());
        long id = ContentUris.parseId(cr.insert(CardContacts.CardTable.CONTENT_URI, card));
        // on a device an exception no thread catches ends the app
        AtomicReference<Throwable> uncaught = new AtomicReference<>();
        // The earlier handler is put back in finally, so later tests see the usual one.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception that no thread catches is kept here instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.set(e));
        try {
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            NoteEditDialogFragment edit = NoteEditDialogFragment.newInstance(id);
            edit.show(activity.getSupportFragmentManager(), "note");
            shadowOf(Looper.getMainLooper()).idle();
            // the user cancels at once, before the keyboard is asked for
            edit.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            // Half a second of real time lets other threads run. Half a second of the looper's
            // clock then runs delayed main-thread work, so a late keyboard request has run before
            // the check.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertNull(uncaught.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aSystemCameraPhotoTakenToAddACardGoesToTheImageScreenWithItsGroup() throws Exception {
        // Dropped at the start as well as after each test, so this test's camera Uri resolves
        // through roots made for its own app.
        CaptureMoreJobsTest.forgetFileProviderRoots();
        // commit writes synchronously, so the dialog reads the system-camera setting as true.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_use_system_camera", true).commit();
        new File(Const.BCR_IMG_STORAGE_DIR).mkdirs();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Group 7 given here must come back as the image screen's group_id extra.
        CreateCardDialogFragment add = CreateCardDialogFragment.newInstance(7);
        add.show(activity.getSupportFragmentManager(), "add");
        shadowOf(Looper.getMainLooper()).idle();
        add.go2CaptureCard();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Three bytes are written through the camera's output Uri. That length is checked again on
        // the file the image screen receives.
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[] {1, 2, 3});
        }
        // Delivers RESULT_OK to the request that started the camera, as the camera app would on
        // return.
        shadowOf(activity).receiveResult(camera, android.app.Activity.RESULT_OK, new Intent());

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewImageActivity.class.getName(), view.getComponent().getClassName());
        // A length of 3 shows the image screen's Uri points at the very file written above.
        assertEquals(3, new File(view.getData().getPath()).length());
        assertEquals(7, view.getLongExtra("group_id", -1));
    }

    @Test
    public void emailingACardWithoutImagesAttachesItsCardFileAsTheOneStream() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues card = new ContentValues();
        card.put("created_date", System.currentTimeMillis());
        long id = ContentUris.parseId(cr.insert(CardContacts.CardTable.CONTENT_URI, card));
        ContentValues name = new ContentValues();
        name.put("content_mimetype", 1);
        name.put("data1", "Ada Lane");
        cr.insert(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, id), name);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ShareCardFragmentDialog.getInstance(false, id).show(activity.getSupportFragmentManager(), "share");
        shadowOf(Looper.getMainLooper()).idle();
        // the second way offered is email
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The mail intent is started directly, not for a result.
        Intent mail = shadowOf(activity).getNextStartedActivity();

        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(attached);
        // a Uri of the app's provider, which the mail app is let read
        assertEquals(activity.getPackageName() + ".fileprovider.provider", attached.getAuthority());
        // Opening the stream shows the app's provider resolves the attached Uri; the call throws
        // if it cannot.
        activity.getContentResolver().openInputStream(attached).close();
    }

    /**
     * Walks the tree depth-first, wrapping each TextView's text in brackets and joining them in
     * child order. A view that is neither a TextView nor a ViewGroup gives an empty string. A
     * group holding TextViews "Ada" and "Lane" yields "[Ada][Lane]".
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return "[" + ((TextView) v).getText() + "]";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}
