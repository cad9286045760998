/*
 * Covers follow-up notes written in AddRecordActivity: saving with and without an image, editing,
 * the client's record list, a failed save retried, a missing client, and the time picker. Each
 * test logs in an owner and mostly goes through save, which builds the activity from an intent,
 * types the text, optionally feeds an image through onActivityResult, taps the save menu item and
 * idles until the activity finishes or about five seconds pass. Results are read back through the
 * owner's API and the intent the activity hands back.
 */
package com.pelrofen.camcard.enterprise.fragments.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.camcard.enterprise.fragments.adapter.BaseRecyclerAdapter;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.NoteInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Follow-up records written in AddRecordActivity, saved and edited on the team server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class RecordJobsTest {
    /**
     * The owner's API, used to list notes by client id and check what the screen stored.
     */
    private CCSAPI api;

    @Before
    public void logIn() throws Exception {
        // Logs in the owner of a new company and keeps its API.
        api = new TeamLogin("Owner", "records").api;
        ((MainApplication) RuntimeEnvironment.getApplication()).queryBasePermission();
    }

    /** Opens the screen as the record list does, writes the text, and taps save. */
    private AddRecordActivity save(Intent intent, String text, File image) throws Exception {
        AddRecordActivity activity = Robolectric.buildActivity(AddRecordActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.edt_record_content)).setText(text);
        if (image != null) {
            // The image arrives as the result of request code 10 with a file Uri, as a picker
            // would return it; 20 idle rounds let it load before saving.
            activity.onActivityResult(10, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
            idle(activity, 20);
        }
        shadowOf(activity).clickMenuItem(R.id.save);
        // Up to 100 rounds of 50 ms, ending early once the activity is finishing, which is how a
        // successful save shows.
        idle(activity, 100);
        return activity;
    }

    private static void idle(Activity activity, int rounds) throws InterruptedException {
        // Stopping as soon as the activity is finishing lets callers assert isFinishing to tell a
        // successful save from a failed one.
        for (int i = 0; i < rounds && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void recordsAreSavedWithAnImageAndEdited() throws Exception {
        File jpg = File.createTempFile("photo", ".jpg");
        // The 64 by 48 image gives a known width to check against later.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        AddRecordActivity first = save(new Intent().putExtra("EXTRA_VCF_ID", "c1"), "Met Ann at the fair", jpg);
        assertTrue(first.isFinishing());
        // The saved note comes back in the result intent under EXTRA_NOTE_INFO, with the id the
        // server assigned.
        NoteInfo saved = (NoteInfo) shadowOf(first).getResultIntent().getSerializableExtra("EXTRA_NOTE_INFO");
        assertTrue(saved.note_id > 0);
        save(new Intent().putExtra("EXTRA_VCF_ID", "c1"), "Sent the price list", null);

        List<NoteInfo> notes = api.queryNoteListV1("c1", -1, 20);
        assertEquals(2, notes.size());
        // The order of the two notes is not relied on; the one with the saved id is picked.
        NoteInfo withImage = notes.get(0).note_id == saved.note_id ? notes.get(0) : notes.get(1);
        assertEquals("Met Ann at the fair", withImage.getInfo());
        // One url entry shows the single image was uploaded with the note.
        assertEquals(1, withImage.url.length);

        // The record list opens a record for editing with its note.
        save(new Intent().putExtra("EXTRA_VCF_ID", "c1").putExtra("EXTRA_NOTE_INFO", withImage), "Met Ann and Bob", null);
        // Only the note with the saved id is checked for the edited text.
        for (NoteInfo note : api.queryNoteListV1("c1", -1, 20)) {
            if (note.note_id == saved.note_id) {
                assertEquals("Met Ann and Bob", note.getInfo());
            }
        }

        // The client's records, as the client detail opens them, list both.
        Intent records = new Intent().putExtra("EXTRA_QUERY_TYPE", 11).putExtra("EXTRA_VCF_ID", "c1");
        RecyclerView list = Robolectric.buildActivity(RecordListFragment.Activity.class, records).setup().get()
                .findViewById(R.id.rv_record);
        // The list loads in the background, so it is polled for up to 100 rounds of 50 ms until
        // two items appear.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 2); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The assertion uses BaseRecyclerAdapter's getListCount, while the poll above uses
        // getItemCount.
        assertEquals(2, ((BaseRecyclerAdapter<?, ?>) list.getAdapter()).getListCount());
    }

    /** A record opened for editing and saved is handed back with the text that was saved. */
    @Test
    public void anEditedRecordComesBackWithItsNewText() throws Exception {
        save(new Intent().putExtra("EXTRA_VCF_ID", "c3"), "Called Dora", null);
        NoteInfo loaded = api.queryNoteListV1("c3", -1, 20).get(0);
        // Editing the loaded note must keep its note_id and hand back the new text, not the loaded
        // one.
        AddRecordActivity edit = save(new Intent().putExtra("EXTRA_VCF_ID", "c3").putExtra("EXTRA_NOTE_INFO", loaded), "Called Dora and Eve", null);
        NoteInfo returned = (NoteInfo) shadowOf(edit).getResultIntent().getSerializableExtra("EXTRA_NOTE_INFO");
        assertEquals(loaded.note_id, returned.note_id);
        assertEquals("Called Dora and Eve", returned.getInfo());
    }

    /** An edit that fails while the server is down, saved again once it is back, keeps the record's picture. */
    @Test
    public void anEditSavedAgainAfterAFailureKeepsThePicture() throws Exception {
        File jpg = File.createTempFile("catalogue", ".jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        save(new Intent().putExtra("EXTRA_VCF_ID", "c5"), "Showed the catalogue", jpg);
        NoteInfo loaded = api.queryNoteListV1("c5", -1, 20).get(0);
        // With the server down the edit's save fails and the activity stays open; up sits in
        // finally so a failed assertion cannot leave the server down for later tests.
        StubServer.get().down();
        AddRecordActivity edit;
        try {
            edit = save(new Intent().putExtra("EXTRA_VCF_ID", "c5").putExtra("EXTRA_NOTE_INFO", loaded), "Showed the new catalogue", null);
            assertFalse(edit.isFinishing());
        } finally {
            StubServer.get().up();
        }
        // The same screen is saved again with its typed text and no new image, so the picture must
        // come from the loaded note.
        shadowOf(edit).clickMenuItem(R.id.save);
        idle(edit, 100);
        assertTrue(edit.isFinishing());
        NoteInfo stored = api.queryNoteListV1("c5", -1, 20).get(0);
        assertEquals("Showed the new catalogue", stored.getInfo());
        // The stored note still has its one image url after the retry.
        assertEquals(1, stored.url.length);
    }

    @Test
    public void theRecordListShowsTheStoredPictureOfAOneImageRecord() throws Exception {
        File jpg = File.createTempFile("brochure", ".jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        save(new Intent().putExtra("EXTRA_VCF_ID", "c2"), "Left a brochure", jpg);
        Activity list = Robolectric.buildActivity(RecordListFragment.Activity.class,
                new Intent().putExtra("EXTRA_QUERY_TYPE", 11).putExtra("EXTRA_VCF_ID", "c2")).setup().get();
        ImageView image = null;
        // The picture loads asynchronously; each round advances the main looper by 50 ms and looks
        // the view up again, since it may not exist until the list fills.
        for (int i = 0; i < 100 && (image == null || !(image.getDrawable() instanceof BitmapDrawable)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            image = list.findViewById(R.id.img_progress_img);
        }
        // A width of 64 matches the saved JPEG, so the view shows the stored picture.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aRecordWithoutAClientIsNotSaved() throws Exception {
        // An intent without EXTRA_VCF_ID: the save is refused with a toast, the activity stays
        // open and no note reaches the server.
        AddRecordActivity activity = save(new Intent(), "No client", null);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.ccb_142_add_record_no_vcf_id), ShadowToast.getTextOfLatestToast());
        assertTrue(api.queryMyNoteList("icreate", -1, 20).isEmpty());
    }

    /** The record time row's picker: an hour typed into the time picker is the one OK takes. */
    @Test
    public void anHourTypedIntoTheTimePickerIsTakenByOk() throws Exception {
        AddRecordActivity activity = Robolectric.buildActivity(AddRecordActivity.class,
                new Intent().putExtra("EXTRA_VCF_ID", "c4")).setup().get();
        activity.findViewById(R.id.tv_record_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // the hour is the time picker's first text field
        EditText hour = firstEditText((TimePicker) dialog.findViewById(R.id.timePicker));
        // The hour is moved 5 ahead of the current one and wraps past midnight, so at 21 it types
        // 02 and always differs from the preset hour.
        String typed = String.format("%02d", (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 5) % 24);
        // The field gets focus before its text is set, as a user typing would, and OK must still
        // take the typed hour.
        hour.requestFocus();
        hour.setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the row reads "yyyy-MM-dd HH:mm"
        String row = ((TextView) activity.findViewById(R.id.tv_record_time)).getText().toString();
        // Characters 11 and 12 of the yyyy-MM-dd HH:mm text are the hour.
        assertEquals(typed, row.substring(11, 13));
    }

    /**
     * Depth-first search for the first EditText under the group, returning null when there is
     * none.
     */
    private static EditText firstEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            EditText found = child instanceof EditText ? (EditText) child
                    : child instanceof ViewGroup ? firstEditText((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
