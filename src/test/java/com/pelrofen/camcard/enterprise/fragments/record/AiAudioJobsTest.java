/*
 * Exercises the AI audio features reached from AddRecordActivity under Robolectric: recording
 * through a shadowed microphone, importing shared files, uploading through AudioTaskQueue, quota
 * checks and transcription, downloads by AudioDownloadService, and a rotation while the rename
 * dialog is open. logIn clears the app's static singletons, turns crashes into test failures, logs
 * in, prepares storage and grants the recording permission before any test runs. Work happens on
 * background threads, so tests advance time with run, which sleeps and idles the main looper in 20
 * ms steps. Results are read back from RecordRepository rows, the team API, toasts and fragment
 * managers.
 */
package com.pelrofen.camcard.enterprise.fragments.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.camcard.ai.audio.AiAudioRecordDialogFragment;
import com.pelrofen.camcard.ai.audio.service.AudioDownloadService;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.NoteInfo;
import com.pelrofen.database.AiAudioDatabase;
import com.pelrofen.database.entity.Record;
import com.pelrofen.widget.AlertDialogFragment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import aiaudio.AiAudioHelper;
import aiaudio.AudioPlayer;
import aiaudio.AudioRecorderManager;
import aiaudio.RecordingDurationController;
import app.audio.importer.AiAudioImporter;
import app.audio.task.AudioTaskQueue;
import g6.RecordRepository;
import n6.AudioIntentHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.device.ShadowMicrophoneRecorder;
import stubs.server.AiAudioServer;
import stubs.server.StubServer;
import stubs.server.TeamServerStub;

/** AI audio notes from AddRecordActivity: record, import, upload, transcription (unpaid: refused; past the quota, shown). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class AiAudioJobsTest {
    /**
     * This test's application, cast to MainApplication so its folders and current user id can be
     * read.
     */
    private MainApplication app;
    /**
     * API of the logged-in owner, used to read back the notes the app saved.
     */
    private CCSAPI api;

    @Before
    public void logIn() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // Each listed class keeps a static field named instance; clearing it makes the next
        // getInstance build against this test's application, and a class without that field makes
        // getDeclaredField throw NoSuchFieldException, failing setup.
        for (Class<?> c : new Class<?>[]{AiAudioDatabase.class, AudioTaskQueue.class, AudioRecorderManager.class,
                RecordingDurationController.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);  // the app's singletons outlive each test's application
        }
        // The device's last handler ends the process; here it fails the test with the crash.
        Field crash = Class.forName("com.pelrofen.camcard.CrashHandler").getDeclaredField("defaultHandler");
        crash.setAccessible(true);
        // The lambda is cast to Thread.UncaughtExceptionHandler because Field.set takes an Object
        // and would otherwise give the lambda no target type.
        crash.set(null, (Thread.UncaughtExceptionHandler) (t, e) -> {
            throw new AssertionError("crash on " + t.getName(), e);
        });
        // Logs in the owner of a new company and keeps that session's API.
        api = new TeamLogin("Owner", "audio").current().api;
        // Called only to obtain the AI audio server before any activity runs; the returned object
        // is not kept.
        AiAudioServer.get();
        // A device's storage is mounted; the app's folders are made on it as at its start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Const.initDir(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric's MimeTypeMap starts with no mappings, so m4a is mapped to audio/mp4 here
        // for lookups by extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("m4a", "audio/mp4");
    }

    /**
     * Each 20 ms step sleeps so background threads make progress, then advances the paused main
     * looper by the same 20 ms, running posted and delayed tasks; run(1500) is about 75 steps.
     */
    private static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** An audio file another app shares, as a content Uri of the app's file provider. */
    private Uri shared(String name, int seconds, String speech) throws Exception {
        // getUriForFile throws IllegalArgumentException when a file's directory is not among the
        // provider's configured paths, so the file is written under the app's external files
        // directory.
        File file = new File(app.getExternalFilesDir(null), name);
        // The written m4a lasts seconds times 1000 milliseconds, for example 95000 ms for 95
        // seconds, with the given speech text.
        ShadowMicrophoneRecorder.writeM4a(file.getPath(), seconds * 1000L, 80, speech);
        // The authority is the package name plus the provider suffix, which must match the
        // provider the app declares.
        return FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider.provider", file);
    }

    /** AudioIntentHandler opens AddRecordActivity with the shared file, as the share sheet's intent. */
    private AddRecordActivity share(Uri uri) throws Exception {
        // The handler starts an activity instead of returning one; the shadow application records
        // that intent, which then builds AddRecordActivity as the system would.
        AudioIntentHandler.INSTANCE.dealExportedIntentFilter(new Intent(Intent.ACTION_SEND).setType("audio/mp4")
                .putExtra(Intent.EXTRA_STREAM, uri));
        Intent intent = shadowOf(app).getNextStartedActivity();
        AddRecordActivity activity = Robolectric.buildActivity(AddRecordActivity.class, intent).setup().get();
        // Gives the import checks and the copy into a record row 1.5 s to finish before callers
        // read the rows.
        run(1500);
        return activity;
    }

    private List<Record> records(AddRecordActivity activity) throws Exception {
        // localNoteId is private, so it is read reflectively; records are stored under that local
        // note id, which is how a test finds the rows of its own activity.
        Field f = AddRecordActivity.class.getDeclaredField("localNoteId");
        f.setAccessible(true);
        return RecordRepository.queryRecordsByLocalNoteId(activity, (String) f.get(activity));
    }

    /**
     * Any AlertDialogFragment in the activity's manager counts as the refusal, whatever its
     * message.
     */
    private static boolean quotaRefused(AddRecordActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlertDialogFragment) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aRecordingIsSavedAsAnM4aOfItsLengthAndARecordRow() throws Exception {
        // Runs the same flow for 2 and 3 seconds with a fresh activity each time; the
        // key_auto_audio extra opens the record sheet and starts recording during setup, which the
        // isRecording check confirms.
        for (int seconds : new int[]{2, 3}) {
            AddRecordActivity activity = Robolectric.buildActivity(AddRecordActivity.class,
                    new Intent(app, AddRecordActivity.class).putExtra("key_auto_audio", true)).setup().get();
            AiAudioRecordDialogFragment sheet = (AiAudioRecordDialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("dialog_fragment_ai_audio_record");
            assertTrue(AudioRecorderManager.getInstance().isRecording());
            // Recording for the seconds plus 300 ms, for example 2300 ms for 2 s, leaves a margin
            // so the file lasts at least the full seconds.
            run(seconds * 1000L + 300);
            // Tapping done ends the recording; the following 1.5 s lets the file and its row be
            // written.
            sheet.requireView().findViewById(R.id.ll_record_action_done).performClick();
            run(1500);
            // get(0) throws if no row was written, which fails the test at this point.
            Record record = records(activity).get(0);
            assertEquals(-8, (int) record.getStatus());
            MediaMetadataRetriever file = new MediaMetadataRetriever();
            file.setDataSource(record.getPath());
            // Duration metadata is in milliseconds and the row holds whole seconds, so 2350 ms
            // must be stored as 2 by integer division.
            long millis = Long.parseLong(file.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            assertEquals(millis / 1000, (long) record.getDuration());
            assertTrue(millis >= seconds * 1000L);
            assertEquals("recording", record.getSource());
            // The file must hold at least two bytes per millisecond, for example 4600 bytes for
            // 2300 ms, so a file with almost no audio data fails.
            assertTrue(new File(record.getPath()).length() >= millis * 2);
            // The new company has no AI audio quota, so finishing a recording ends with the
            // refusal dialog shown.
            assertTrue(quotaRefused(activity));
        }
    }

    @Test
    public void anImportedFileIsCheckedAgainstTheLimitsAndCopiedIntoARecordRow() throws Exception {
        // 95 s and 1800 s are both accepted; the task name is the shared file's name without its
        // extension.
        for (int seconds : new int[]{95, 1800}) {
            AddRecordActivity activity = share(shared("visit" + seconds + ".m4a", seconds, "Ann: Ten units."));
            Record record = records(activity).get(0);
            assertEquals("visit" + seconds, record.getTaskName());
            assertEquals("import", record.getSource());
            assertEquals(seconds, (long) record.getDuration());
            assertTrue(record.getPath().endsWith(".m4a"));
        }
        // Four hours plus one second, 14401 s, is refused: no row is written, and the toast is the
        // invalid-duration text formatted with 80 and 4.
        AddRecordActivity refused = share(shared("long.m4a", 4 * 60 * 60 + 1, "Long talk."));
        assertTrue(records(refused).isEmpty());
        assertEquals(app.getString(R.string.ccb_146_ai_audio_file_invalid_duration, 80, 4),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savingTheNoteBindsItsRecordingAndTheQueueUploadsItAndWritesTheUrlBack() throws Exception {
        // EXTRA_VCF_ID ties the note to card1, and key_auto_audio starts a recording that done
        // then finishes, as in the recording test.
        AddRecordActivity activity = Robolectric.buildActivity(AddRecordActivity.class, new Intent(app, AddRecordActivity.class)
                .putExtra("EXTRA_VCF_ID", "card1").putExtra("key_auto_audio", true)).setup().get();
        // 2300 ms matches the 2-second pass of the recording test, giving a recording of at least
        // 2 s.
        run(2300);
        ((AiAudioRecordDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_fragment_ai_audio_record"))
                .requireView().findViewById(R.id.ll_record_action_done).performClick();
        run(1500);
        String audioId = records(activity).get(0).getAudioId();
        // Saving the note binds the recording and hands it to the upload queue; the following 3 s
        // covers the save and the upload.
        shadowOf(activity).clickMenuItem(R.id.save);
        run(3000);
        // The owner's newest created note is read back; its file_name is the card and its first
        // audio entry carries the recording's audio id and a non-empty file URL.
        NoteInfo note = api.queryMyNoteList("icreate", -1, 10).get(0);
        assertEquals("card1", note.file_name);
        assertEquals(audioId, note.audio[0].audio_id);
        assertTrue(note.audio[0].file_url.length() > 0);
        // Once the URL is written back to the note, no local row remains for that audio id, so
        // getRecordByAudioId returns null.
        assertNull(RecordRepository.getRecordByAudioId(app, audioId));
    }

    @Test
    public void anUnboundUploadKeepsItsUrlAndTheUnpaidCompanyGetsNoTranscriptionTask() throws Exception {
        for (int seconds : new int[]{40, 95}) {
            // Builds a local record for 40 s and then 95 s with an empty path, which is set once
            // the file has been written.
            Record record = new AiAudioImporter().createLocalRecord(1, seconds * 1000L, "", 0, "Visit", "n1");
            File file = new File(app.getExternalFilesDir(null), "up" + seconds + ".m4a");
            ShadowMicrophoneRecorder.writeM4a(file.getPath(), seconds * 1000L, 80, "Ann: We need ten units.");
            record.setPath(file.getPath());
            record.setCreateTime(System.currentTimeMillis());
            // The row is read right after createTask returns, with no run call between, so the
            // upload and the task request must be done when it returns 0.
            assertEquals(0, AudioTaskQueue.getInstance(app).createTask(record, "basic"));
            Record row = RecordRepository.getRecordById(app, record.getId());
            assertTrue(row.getUrl(), row.getUrl().length() > 0);
            assertNotNull(row.getTask_id());
            assertEquals(4, (int) row.getStatus());
        }
    }

    @Test
    public void theResultSheetChecksTheQuotaAndTheUnpaidCompanyIsRefused() throws Exception {
        // Built with no extras, so no recording starts; the result sheet is opened directly for a
        // 30-second file.
        AddRecordActivity activity = Robolectric.buildActivity(AddRecordActivity.class).setup().get();
        File file = new File(app.getExternalFilesDir(null), "talk.m4a");
        ShadowMicrophoneRecorder.writeM4a(file.getPath(), 30_000, 80, "Ann: Hello.");
        Record record = new AiAudioImporter().createLocalRecord(1, 30_000, file.getPath(), 0, "Talk", "n2");
        // showRecordResult checks the quota with the server; with none left it shows the refusal,
        // yet the player still loads the file, so its duration reads 30000 ms.
        activity.showRecordResult(1, record);
        run(1500);
        assertEquals(0, AiAudioHelper.ai_audio_quota_left);
        assertTrue(quotaRefused(activity));
        assertEquals(30_000, AudioPlayer.Companion.getInstance().getDuration());
        // The row keeps status -8 and has no task id, so no transcription was requested.
        Record row = RecordRepository.getRecordById(app, record.getId());
        assertEquals(-8, (int) row.getStatus());
        assertNull(row.getTask_id());
    }

    @Test
    public void pastTheQuotaCheckTheResultSheetShowsTheTranscript() throws Exception {
        // Gives the company a quota of 3600 on the server before the activity is built, so the
        // result sheet's quota check passes.
        TeamServerStub.get().setAiAudioQuota(api.getLoginInfo().corp_id, 3600);
        AddRecordActivity activity = Robolectric.buildActivity(AddRecordActivity.class).setup().get();
        File file = new File(app.getExternalFilesDir(null), "visit.m4a");
        ShadowMicrophoneRecorder.writeM4a(file.getPath(), 40_000, 80, "Ann: We need ten units. Bob: By May.");
        activity.showRecordResult(1, new AiAudioImporter().createLocalRecord(1, 40_000, file.getPath(), 0, "Visit", "n3"));
        // 4 s covers the upload, the transcription request and filling the list.
        run(4000);
        RecyclerView list = activity.getSupportFragmentManager().findFragmentByTag("dialog_fragment_ai_audio_result")
                .requireView().findViewById(R.id.recycler_transcription);
        // The speech holds two speaker-labelled lines, so the list has two items, and the first
        // shows the first line without its label.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("We need ten units.", ((TextView) list.getChildAt(0).findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void anM4aWhoseUriGivesNoTypeIsCheckedAndSentForConversion() throws Exception {
        // Uri.fromFile gives a plain file Uri that carries no type, so the check must decide from
        // the file itself; onSuccess with true means conversion is needed.
        File file = new File(app.getExternalFilesDir(null), "plain.m4a");
        ShadowMicrophoneRecorder.writeM4a(file.getPath(), 40_000, 80, "Ann: Hello.");
        // A one-element array lets the anonymous listener write a result the test can read; it
        // stays null if neither callback runs, which fails the comparison with TRUE.
        Boolean[] needConvert = new Boolean[1];
        AiAudioHelper.checkImportAudioFile(app, Uri.fromFile(file), new AiAudioHelper.ImportCheckListener() {
            @Override
            public void onSuccess(boolean convert) {
                needConvert[0] = convert;
            }

            @Override
            public void onFail(String msg) {
                // A failure stores false, so the assertion tells it apart from a success that
                // needs conversion.
                needConvert[0] = false;
            }
        }, file.getName());
        run(1500);
        assertEquals(Boolean.TRUE, needConvert[0]);
    }

    /** A second audio is downloaded while the first is still coming in: each is kept under its own audio id. */
    @Test
    public void twoAudioDownloadsInARowEachLandUnderTheirOwnAudioId() throws Exception {
        // The first file's route holds its reply until the latch is released or 5 s pass, so the
        // second download starts while the first is still open.
        CountDownLatch secondStarted = new CountDownLatch(1);
        StubServer.get().route("/files/dl1.m4a", ex -> {
            try {
                secondStarted.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Bodies of 1 and 2 bytes let each kept file be identified by its length.
            StubServer.reply(ex, 200, "audio/mp4", new byte[]{1});
        });
        StubServer.get().route("/files/dl2.m4a", ex -> StubServer.reply(ex, 200, "audio/mp4", new byte[]{2, 2}));
        // The service is created once and given both start intents in turn, as the system delivers
        // them to one running instance.
        ServiceController<AudioDownloadService> service = Robolectric.buildService(AudioDownloadService.class).create();
        // Clearing earlier started services makes getNextStartedService return the intent that
        // startDownloadService made in this loop.
        shadowOf(app).clearStartedServices();
        for (String id : new String[]{"1", "2"}) {
            AudioDownloadService.startDownloadService(app, StubServer.get().url() + "/files/dl" + id + ".m4a", id,
                    new File(app.getCacheDir(), "dl" + id + ".m4a"));
            // Both starts use start id 1; this test checks only where the files land.
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        }
        // Released after both starts, so the first reply completes only once the second download
        // is under way.
        secondStarted.countDown();
        run(1500);
        for (String id : new String[]{"1", "2"}) {
            // Each file is looked up by the current user and its audio id, and its length must
            // equal the id's number, 1 or 2 bytes, so a swapped or overwritten file fails.
            File kept = AiAudioHelper.getAiAudioFileByType(app, AiAudioHelper.FileFormat.M4a, app.getCurrentUserId(), id);
            assertEquals(id, Integer.parseInt(id), kept.length());
        }
    }

    /** One download finishes while a later one started on the same service is still coming in. */
    @Test
    public void aFinishedDownloadStopsOnlyItsOwnStartAndTheLaterOneStopsTheService() throws Exception {
        CountDownLatch firstStopDue = new CountDownLatch(1);
        // dl3 replies at once while dl4 waits on the latch for up to 10 s, keeping the later start
        // open after the first finishes.
        StubServer.get().route("/files/dl3.m4a", ex -> StubServer.reply(ex, 200, "audio/mp4", new byte[]{3}));
        StubServer.get().route("/files/dl4.m4a", ex -> {
            try {
                firstStopDue.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            StubServer.reply(ex, 200, "audio/mp4", new byte[]{4, 4});
        });
        ServiceController<AudioDownloadService> service = Robolectric.buildService(AudioDownloadService.class).create();
        shadowOf(app).clearStartedServices();
        // Start ids rise 1 then 2, as the system numbers successive starts.
        int startId = 0;
        for (String id : new String[]{"3", "4"}) {
            AudioDownloadService.startDownloadService(app, StubServer.get().url() + "/files/dl" + id + ".m4a", id,
                    new File(app.getCacheDir(), "dl" + id + ".m4a"));
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        }
        // After 3 s only the first download is done, so the last recorded stop id must be 1.
        run(3000);
        // The system stops a service on stopSelf(id) only when id is its latest start; stopSelf() always stops it.
        assertEquals("the first download's stop", 1, shadowOf(service.get()).getStopSelfId());
        firstStopDue.countDown();
        // After the latch opens, the second download completes and its stop id 2 is recorded.
        run(3000);
        assertEquals("the second download's stop", 2, shadowOf(service.get()).getStopSelfId());
    }

    /** The screen turns while a recording's rename dialog is open. */
    @Test
    public void theScreenTurnsWhileARecordingsRenameDialogIsOpen() throws Exception {
        ActivityController<AddRecordActivity> screen = Robolectric.buildActivity(AddRecordActivity.class).setup();
        Record record = new Record();
        record.setTaskName("Talk");
        // showRenameDialog is private, so it is called reflectively with a record that has only a
        // task name.
        Method rename = AddRecordActivity.class.getDeclaredMethod("showRenameDialog", Record.class);
        rename.setAccessible(true);
        rename.invoke(screen.get(), record);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is present under the tag RenameDialog before the rebuild.
        assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag("RenameDialog"));
        // A rebuilt activity's fragment manager restores dialog fragments from saved state, so the
        // check below shows this one was not kept.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The rename went to the old screen's callback; the turned screen offers no dialog whose OK renames nothing.
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("RenameDialog"));
    }
}
