/*
 * Starts every service and delivers to every receiver that the package declares, each as the app
 * would start it, while logged in, and gathers every failure instead of stopping at the first. The
 * crash handler is swapped first, so a job's background thread that throws lands in the same
 * failure list as exceptions thrown on the test thread. The intents map is filled before the two
 * loops: some intents are taken from the app's own starter calls, and others are built by hand.
 * After both loops the posted notifications and the note's alarm are checked for a channel and a
 * stated mutability, and one assertion reports all failures.
 */
package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.ai.audio.service.AudioDownloadService;
import com.pelrofen.camcard.ai.audio.service.AudioRecordingService;
import com.pelrofen.camcard.enterprise.service.CCBCallScreeningService;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.tsapp.sync.SyncService;
import com.pelrofen.util.NoteUtil;

import app.util.CorpSettings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowCallScreeningService;

import stubs.server.StubServer;

/** Each service and receiver the manifest registers runs its job, logged in, started as the app's own callers start it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class RegisteredServicesTest {

    /**
     * Calls a private static helper of RegisteredScreensTest by name through reflection, so both
     * tests share one helper. The first declared method with that name is used, so overloads are
     * not told apart. If no method has the name, this throws NoSuchMethodException.
     */
    private static Object screens(String name, Object... args) throws Exception {
        for (Method m : RegisteredScreensTest.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The intent the app's own starter just sent. */
    private static Intent sent(MainApplication app) {
        // Robolectric keeps started services in a queue, and this removes and returns the oldest
        // one not yet taken, or null if there is none.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void everyRegisteredServiceAndReceiverRuns() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The list is synchronized because the crash handler can add to it from a job's thread
        // while the test thread adds too.
        List<String> failures = Collections.synchronizedList(new ArrayList<>());
        // the device's last crash handler ends the process; here it records the crash of a job's thread
        Field crash = Class.forName("com.pelrofen.camcard.CrashHandler").getDeclaredField("defaultHandler");
        crash.setAccessible(true);
        // Each crash is recorded as the thread's name followed by the exception.
        crash.set(null, (Thread.UncaughtExceptionHandler) (t, e) -> failures.add(t.getName() + ": " + e));
        // The login comes before any service runs, so every job runs logged in.
        new TeamLogin("Owner", null).current();
        File jpg = new File(Const.DIR_NOTE_IMAGE, "services1.jpg");
        jpg.getParentFile().mkdirs();
        // A new BufferedImage is all black, and it is written as a real JPEG so jobs that decode
        // the note image get a readable file.
        ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "jpeg", jpg);
        // The card id returned here is reused as BCRService's card extra and as the card for the
        // note alarm.
        long card = (Long) screens("myCard", app, jpg);
        // the app in the foreground, a screen of it open
        Robolectric.buildActivity(FilterManagementActivity.class).setup();
        // the intents the app's own callers send, the started ones taken as the app sent them
        Map<String, Intent> intents = new HashMap<>();
        // The key is the simple class name, so "a.b.SyncService" becomes "SyncService".
        // putIfAbsent keeps the first start of each service, while the later put calls overwrite
        // entries.
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            String name = i.getComponent().getClassName();
            intents.putIfAbsent(name.substring(name.lastIndexOf('.') + 1), i);
        }
        // The queue is emptied so that each sent() below returns exactly the intent that the call
        // just before it started.
        shadowOf(app).clearStartedServices();
        CardUtils.registerImageService(app, jpg.getPath());
        intents.put("ImageRegisterService", sent(app));
        AudioRecordingService.startService(app);
        intents.put("AudioRecordingService", sent(app));
        // The download route answers with 64 zero bytes typed audio/mp4.
        StubServer.get().route("/files/services1.m4a", ex -> StubServer.reply(ex, 200, "audio/mp4", new byte[64]));
        AudioDownloadService.startDownloadService(app, StubServer.get().url() + "/files/services1.m4a", "1",
                new File(app.getCacheDir(), "services1.m4a"));
        intents.put("AudioDownloadService", sent(app));
        intents.put("SyncService", new Intent(SyncService.ACTION_SYNC_MANUAL));
        intents.put("BCRService", new Intent().putExtra("BCRService.cardId", card).putExtra("BCRService.fileName", jpg.getPath()));
        intents.put("CallStateForegroundService", new Intent().putExtra("phone", "650-555-0100"));
        // receivers: a connected network, a note's alarm, the finished download of the update awaited under the id the receiver reads
        intents.put("ConnectiveReceiver", new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
                ConnectivityManager.EXTRA_NETWORK_INFO, app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo()));
        NoteUtil.addNoteAlarm(app, card, System.currentTimeMillis(), 1, "Call Ann");
        // The alarm's PendingIntent is kept so that its flags can be checked after the loops.
        PendingIntent alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        intents.put("AlarmBroadCastReceiver", shadowOf(alarm).getSavedIntent());
        long apk = app.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(
                Uri.parse(StubServer.get().url() + "/files/update.apk"))
                .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, "update.apk"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("APK_DOWNLOAD_REFERENCE", apk).apply();
        intents.put("DownloadBroadcastRecevier", new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, apk));
        // the company allows caller lookup and the user turned it on
        CorpSettings.setAllowedCallNotification(app, 1);
        CorpSettings.setIncomingCallSwitchChecked(app, true);
        Call.Details call = CallDetailsBuilder.newBuilder().setCallDirection(Call.Details.DIRECTION_INCOMING)
                .setHandle(Uri.parse("tel:6505550100")).build();

        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
        for (ServiceInfo s : info.services) {
            String name = s.name.substring(s.name.lastIndexOf('.') + 1);
            try {
                // The map's intent, or an empty one for services without an entry, is copied and
                // pointed at the declared class, so the map's own intents stay unchanged.
                Intent intent = new Intent(intents.getOrDefault(name, new Intent())).setClassName(app, s.name);
                // create() and then startCommand(flags 0, startId 1) follow the order the system
                // uses, and get() returns the running instance.
                Service service = Robolectric.buildService(Class.forName(s.name).asSubclass(Service.class), intent)
                        .create().startCommand(0, 1).get();
                if (service instanceof CallScreeningService) {
                    // the system binds a call-screening service and hands it each call
                    ((CallScreeningService) service).onScreenCall(call);
                }
                // Idling after each job lets its posted work run, or crash, before the next one
                // starts, so a failure shows up near the job that caused it.
                idle();
            } catch (Throwable e) {
                // Throwable is caught so that class-loading or linkage errors are recorded too,
                // under the simple name.
                failures.add(name + ": " + cause(e));
            }
        }
        for (ActivityInfo r : info.receivers) {
            String name = r.name.substring(r.name.lastIndexOf('.') + 1);
            try {
                // Each receiver is built through its no-argument constructor and called on the
                // test thread with the application as its context.
                Class.forName(r.name).asSubclass(BroadcastReceiver.class).newInstance()
                        .onReceive(app, new Intent(intents.getOrDefault(name, new Intent())).setClassName(app, r.name));
                idle();
            } catch (Throwable e) {
                failures.add(name + ": " + cause(e));
            }
        }
        // as a device running Android 12 refuses a pending intent of no stated mutability and drops a notification of no channel
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // A notification fails if it has no channel or if its content intent carries neither
            // mutability flag.
            if (n.getChannelId() == null || !stated(n.contentIntent)) {
                failures.add("a notification a device refuses or drops: " + n);
            }
        }
        if (!stated(alarm)) {
            failures.add("the note's alarm: a pending intent of no stated mutability");
        }
        // The message joins every failure, one per line.
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    @Test
    public void theCallScreeningServiceLetsEachCallRing() {
        // Only create() runs here, with no start intent, because screening is driven entirely by
        // onScreenCall.
        CallScreeningService service = Robolectric.buildService(CCBCallScreeningService.class).create().get();
        for (int direction : new int[]{Call.Details.DIRECTION_INCOMING, Call.Details.DIRECTION_OUTGOING}) {
            Call.Details call = CallDetailsBuilder.newBuilder().setCallDirection(direction)
                    .setHandle(Uri.parse("tel:6505550100")).build();
            service.onScreenCall(call);
            // the system waits for the answer before the call rings
            ShadowCallScreeningService.RespondToCallInput answer = shadowOf(service).getLastRespondToCallInput().get();
            assertSame(call, answer.getCallDetails());
            // Either a disallowed call or a silenced call fails the test.
            assertFalse(answer.getCallResponse().getDisallowCall() || answer.getCallResponse().getSilenceCall());
        }
    }

    private static boolean stated(PendingIntent intent) {
        // A null intent passes. With only FLAG_UPDATE_CURRENT, the AND with IMMUTABLE|MUTABLE
        // gives 0, so the result is false.
        return intent == null || (shadowOf(intent).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) != 0;
    }

    private static void idle() throws InterruptedException {
        // Three rounds, each of 200 ms followed by idling the main looper, give background threads
        // about 600 ms in total to post work and let that work run on the main thread.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String cause(Throwable e) throws Exception {
        // getDeclaredMethod matches the exact cause(Throwable) signature of the shared helper.
        Method m = RegisteredScreensTest.class.getDeclaredMethod("cause", Throwable.class);
        m.setAccessible(true);
        return (String) m.invoke(null, e);
    }
}
