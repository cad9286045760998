package com.pelrofen.camcard.enterprise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrofen.camcard.enterprise.account.LoginVerifyCodeActivity;
import com.pelrofen.camcard.enterprise.sync.SyncVcfInfo;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.NoteInfo;
import com.pelrofen.camcard.sales.api.TaskInfo;
import com.pelrofen.tianshu.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.AccountServer;
import stubs.server.AiAudioServer;
import stubs.server.CallerCardStub;
import stubs.server.CompanySearchServer;
import stubs.server.StubServer;
import stubs.server.TeamServerStub;

/**
 * The start command (README, "Start"); not a test, so `mvn test` leaves it out:
 *   mvn -B -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dapp.login=user:password]
 * Starts the server stand-in, launches the app on Robolectric from its launcher as tapping its
 * icon would, prints each screen (the activity and its visible texts) and saves a screenshot of it
 * in target/start/. With app.login it registers a company by e-mail on the stand-in with that
 * account, logs in and opens the main screen's four tabs, its team given a client, a task and a
 * record through the app's team API.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static int shots = 0;

    @BeforeClass
    public static void startServer() {
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        TeamServerStub.get();
        AiAudioServer.get();
        CompanySearchServer.get();
        CallerCardStub.get();
    }

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        show(screen);
        wait(2);
        show(screen);
        screen.findViewById(R.id.btn_splash_login).performClick();
        screen = open(screen);
        show(screen);

        String login = System.getProperty("app.login");
        if (login == null) {
            return;
        }
        String[] user = login.split(":", 2);
        // the account of a company registered by e-mail, as its administrator
        MainApplication.getCCSApi().sendActivateEmail(user[0], "Owner", "Corp", user[1], "", 1, "en", "test", "vendor", 5);
        ((EditText) screen.findViewById(R.id.login_email)).setText(user[0]);
        ((EditText) screen.findViewById(R.id.login_pwd)).setText(user[1]);
        screen.findViewById(R.id.login_btn).performClick();
        wait(5);
        if (shadowOf(screen).peekNextStartedActivity().getComponent().getClassName()
                .equals(LoginVerifyCodeActivity.class.getName())) {
            // a first login on this device: the stand-in "sent" a code to the account's address
            screen = open(screen);
            show(screen);
            ((EditText) screen.findViewById(R.id.login_verify_code_input)).setText(AccountServer.get().lastCode(user[0]));
            screen.findViewById(R.id.login_verify_code_btn).performClick();
            wait(5);
        }
        addData();
        screen = open(screen);
        show(screen);
        for (int tab : new int[] {R.id.ll_tab_task, R.id.ll_tab_note, R.id.ll_tab_mine, R.id.ll_tab_card_holder}) {
            screen.findViewById(tab).performClick();
            wait(3);
            show(screen);
        }
    }

    /** Gives the user's team a client, a task on it and a record, through the app's own team API. */
    private static void addData() throws Exception {
        CCSAPI api = MainApplication.getCCSApi();
        long now = System.currentTimeMillis();
        new File(Const.DIR_VCF).mkdirs();
        Files.write(new File(Const.DIR_VCF, "start1.vcf").toPath(),
                "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nORG:Acme\r\nEND:VCARD\r\n".getBytes(StandardCharsets.UTF_8));
        SyncVcfInfo card = new SyncVcfInfo("start1", now);
        card.addSyncAction(SyncVcfInfo.ACTION_SYNC_VCF);
        api.addCardToCorp(card, false, false, true);
        api.createTask(new TaskInfo("Call Ann", api.getLoginInfo().user_id, now, now + 3600000, "start1.vcf", 0, null), 0);
        NoteInfo note = new NoteInfo();
        note.file_name = "start1.vcf";
        note.type = NoteInfo.TYPE_PHONE;
        note.setText("Met at the fair");
        api.uploadNoteV1(note);
    }

    /** Lets the app's threads answer, then runs what they posted to the main thread. */
    private static void wait(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The activity the last one started, brought up as the system would. */
    private static Activity open(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return from;
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("[" + activity.getClass().getSimpleName() + "]" + texts);
        int w = 480, h = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot " + png.getPath());
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
