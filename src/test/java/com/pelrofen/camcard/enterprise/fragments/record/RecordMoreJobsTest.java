/*
 * Drives the record screens end to end under Robolectric, against the server that TeamLogin sets
 * up. Before each test, logIn signs in and runs the application's base-permission query.
 * saveRecord takes a record through AddRecordActivity. When a position is given, it also goes
 * through GetLocationActivity, and the picker's result is passed back by hand, because the two
 * activities are built separately. saveRecord returns the NoteInfo that the add screen hands back.
 * The email test checks the mail intent that the record list starts, and the place test checks
 * through CCSAPI what the server stored.
 */
package com.pelrofen.camcard.enterprise.fragments.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.NoteInfo;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A record shared by email from the record list, and a record's place from the device's position. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class RecordMoreJobsTest {
    /**
     * The company's API client; the place test reads the stored records back through it.
     */
    private CCSAPI api;

    @Before
    public void logIn() throws Exception {
        api = new TeamLogin("Owner", "records").api;
        ((MainApplication) RuntimeEnvironment.getApplication()).queryBasePermission();
    }

    /**
     * Polls until done reports true. Each round sleeps 50 ms for background work and then drains
     * the main looper. After 100 rounds, about five seconds, it gives up without failing, so
     * callers assert afterwards.
     */
    private static void idle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Writes a record for client c1 in AddRecordActivity; the place, when given, is picked as the screen does. */
    private NoteInfo saveRecord(String text, Location here, String typedPlace) throws Exception {
        // EXTRA_VCF_ID ties the new record to client c1, the same id the place test queries later.
        AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class,
                new Intent().putExtra("EXTRA_VCF_ID", "c1")).setup().get();
        ((EditText) add.findViewById(R.id.edt_record_content)).setText(text);
        // With no position, the location steps are skipped and the record is saved without a
        // place.
        if (here != null) {
            add.findViewById(R.id.tv_record_location).performClick();
            // Clicking the location row only records an intent started for a result. That intent
            // builds the picker and later matches the result back to the request.
            Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
            GetLocationActivity picker = Robolectric.buildActivity(GetLocationActivity.class, pick).setup().get();
            LocationManager manager = (LocationManager) picker.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).simulateLocation(here);
            // Waits up to the idle limit until the latest dialog, shown while the picker handles
            // the fix, is no longer showing.
            idle(() -> !ShadowDialog.getLatestDialog().isShowing());
            if (typedPlace != null) {
                // Opens the typed-place path; the latest alert dialog then holds the address field
                // that is filled in below.
                picker.findViewById(1).performClick();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                ((EditText) dialog.findViewById(R.id.edt_add_address)).setText(typedPlace);
                // Confirming and then draining the main looper lets the picker finish with the
                // typed place.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                // With no typed place, the first row of the list is chosen; the place test relies
                // on that row being the place saved by the earlier record.
                android.widget.ListView places = picker.findViewById(R.id.listview_get_location);
                places.performItemClick(null, 0, 0);
            }
            // Both branches have to leave the picker finishing, or there would be no result to
            // hand back.
            assertTrue(picker.isFinishing());
            // Delivers the picker's result intent to the add screen with RESULT_OK.
            shadowOf(add).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        }
        // Saves through the options menu and waits for the screen to finish; the result carries
        // the saved note under EXTRA_NOTE_INFO.
        shadowOf(add).clickMenuItem(R.id.save);
        idle(add::isFinishing);
        return (NoteInfo) shadowOf(add).getResultIntent().getSerializableExtra("EXTRA_NOTE_INFO");
    }

    @Test
    public void aRecordIsSharedByEmailFromTheClientsRecords() throws Exception {
        // Saves one record first, so the list has a row to long-press.
        saveRecord("Met Ann at the fair", null, null);
        // Query type 11 with a client id opens that client's records. The name and company come
        // back joined in the mail body.
        Intent records = new Intent().putExtra("EXTRA_QUERY_TYPE", 11).putExtra("EXTRA_VCF_ID", "c1")
                .putExtra("EXTRA_NAME", "Ann Lee").putExtra("EXTRA_COMPANY", "Acme");
        RecordListFragment.Activity screen = Robolectric.buildActivity(RecordListFragment.Activity.class, records)
                .setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_record);
        // The long click needs a bound view holder at position 0, not just a non-empty adapter.
        idle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // The record's menu: edit, delete and email, in that order.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Index 2 is the third entry, email.
        shadowOf(menu).clickOnItem(2);
        idle(() -> shadowOf(screen).peekNextStartedActivity() != null);

        // The started intent carries the mail intent under EXTRA_INTENT, and the assertions read
        // that inner intent.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The expected subject is the format resource with the client name as its argument.
        assertEquals(screen.getString(R.string.c_report_sup_format_email_subject, "Ann Lee"),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Passing the body as the message prints the whole text if the check fails.
        assertTrue(body, body.contains("Ann Lee Acme") && body.contains("Met Ann at the fair"));
    }

    @Test
    public void aRecordKeepsThePlaceWhereItWasWritten() throws Exception {
        // Location permissions are granted before the screens ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // A GPS fix at latitude 31.25 and longitude 121.5. The same fix serves both records, so
        // the second one finds the first one's place nearby.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.25);
        here.setLongitude(121.5);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        // No place is known near here yet: the place is typed, at the device's position.
        NoteInfo first = saveRecord("Visited the factory", here, "Acme factory gate");
        // The next record near there picks that place from the list.
        NoteInfo second = saveRecord("Back at the factory", here, null);

        List<NoteInfo> notes = api.queryNoteListV1("c1", -1, 20);
        assertEquals(2, notes.size());
        for (NoteInfo note : notes) {
            // Each stored note has to be one of the two just saved.
            assertTrue(note.note_id == first.note_id || note.note_id == second.note_id);
            assertEquals("Acme factory gate", note.position);
            // lnglat holds longitude, then latitude, separated by a comma: index 0 is 121.5 and
            // index 1 is 31.25, each compared within 1e-9.
            assertEquals(121.5, Double.parseDouble(note.lnglat.split(",")[0]), 1e-9);
            assertEquals(31.25, Double.parseDouble(note.lnglat.split(",")[1]), 1e-9);
        }
    }
}
