/*
 * Drives the settings screen of a logged-in account with Robolectric. Each test taps a row, builds
 * the activity from the intent that tap started, acts on that activity, and then checks a stored
 * preference, the row's text, or what a stub server received. The before-hook points the account
 * API at the StubServer URL, stores account 1001 as the current account and builds
 * SettingActivity. The after-hook resets the client app's release on AccountServer to null, which
 * is the same call the update test makes with a version object. Background work is awaited with
 * waitFor, which polls a condition while idling the main looper.
 */
package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.util.CorpSettings;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.ReportLogActivity;
import com.pelrofen.camcard.SetChineseConvertActivity;
import com.pelrofen.camcard.provider.CamCardContract;
import com.pelrofen.camcard.settings.LanguageSettingDelegate;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UserInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import network.TianShuAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.AccountServer;
import stubs.server.FeedbackServer;
import stubs.server.StubServer;

/** The settings screen's rows and the screens they open, with a logged-in account. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class SettingsJobsTest {
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so that tests can pause and resume the settings screen, which makes
     * its rows show values changed on other screens.
     */
    private ActivityController<SettingActivity> controller;
    private SettingActivity settings;

    @Before
    public void openSettings() throws Exception {
        // The stub server's URL goes into the property named by UserInfo.SERVER_PROPERTY before
        // the adapter below is installed.
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        TianShuAPI.setAdapter(new TianShuAdapter(app.getAppId()), "1.1", app, 1);
        // Only rows with account_state above 0 are removed, so rows of state 0 or below from
        // earlier tests remain. Once the next line runs, the one account with a positive state is
        // 1001.
        app.getContentResolver().delete(CamCardContract.Accounts.CONTENT_URI, "account_state>0", null);
        // A null password stores the row without an account_pwd column.
        TeamLogin.storeAccount("1001", "ann@example.com", null);
        // setup() runs create, start and resume, so the rows are laid out and clickable once it
        // returns.
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        settings = controller.get();
    }

    @After
    public void withdrawTheRelease() {
        // Without this reset, the release offered by the update test could remain on the account
        // server for later tests.
        AccountServer.get().release(BcrApplication.CLIENT_APP, null);
    }

    /**
     * Runs at most 200 rounds of 25 ms, about 5 s in all. Each round idles the main looper so that
     * posted callbacks run. On timeout it returns without failing, leaving the assertion that
     * follows to report the failure.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps a row of the settings screen and returns the intent of the screen it opens. */
    private Intent tap(Activity screen, int row) {
        // A click on the row view runs its listener synchronously, so any activity it starts is
        // already recorded when the next line reads it.
        screen.findViewById(row).performClick();
        // getNextStartedActivity hands back and consumes the oldest recorded intent, or returns
        // null if the tap started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void theLanguageConversionAndCameraRowsChangeTheirSettings() throws Exception {
        // The returned intent is passed on to the language screen, so that screen starts with
        // whatever extras the settings row put in it.
        Intent open = tap(settings, R.id.group_box_setting_reconginize_language);
        ActivityController<LanguageSettingDelegate.LanguageSettingActivity> languages =
                Robolectric.buildActivity(LanguageSettingDelegate.LanguageSettingActivity.class, open).setup();
        ((CheckBoxPreference) languages.get().findPreference("KEY_REG_LANG_GERMAN")).setChecked(true);
        // The screen is paused and stopped before the engine is read, because the assertion
        // expects the German choice to have reached the engine by then.
        languages.pause().stop();
        // LANGS is a private static field, so it is read by reflection: get(null) works because
        // the field belongs to the class and not to an instance.
        Field engineLangs = BCREngine.class.getDeclaredField("LANGS");
        engineLangs.setAccessible(true);
        int[] langs = (int[]) engineLangs.get(null);
        // A value of -1 ends the list, so only ids before the first -1 are searched. For example,
        // in {a, b, -1, German} the German entry would not count.
        assertTrue(Arrays.stream(langs).takeWhile(id -> id != -1).anyMatch(id -> id == BCREngine.LANGUAGE_German));

        open = tap(settings, R.id.group_box_setting_chinese_convert);
        Activity convert = Robolectric.buildActivity(SetChineseConvertActivity.class, open).setup().get();
        // This picks the traditional conversion on the conversion screen, which the settings row
        // is then expected to report.
        convert.findViewById(R.id.set_convert_traditional_type).performClick();
        // Pausing and resuming the settings screen makes it refresh the current-conversion text,
        // which is then checked against the traditional-language string.
        controller.pause().resume();
        assertEquals(settings.getString(R.string.ccb120_convert_tradition_language),
                ((TextView) settings.findViewById(R.id.tv_current_setting_chinese_convert)).getText().toString());

        // Both preferences are read below with a default of false, so a true value shows that each
        // of these clicks stored its setting.
        settings.findViewById(R.id.group_box_using_sys_camera).performClick();
        settings.findViewById(R.id.group_box_camera_silent).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("setting_use_system_camera", false));
        assertTrue(prefs.getBoolean("key_setting_camera_silent", false));
    }

    /** The login info of a company account allows Caller ID: the main screen stores it and Settings shows the row. */
    @Test
    public void settingsShowCallerIdForACompanyAccount() throws Exception {
        View callerId = settings.findViewById(R.id.ll_incoming_call_setting);
        // Before the company login, the plain account stored in the before-hook does not show the
        // Caller ID row.
        assertEquals(View.GONE, callerId.getVisibility());
        new CaptureJobsTest().logIn();
        // Building the main screen is the step that stores the company's login info, which
        // CorpSettings then reports.
        Robolectric.buildActivity(MainFrameActivity.class).setup();
        // If the flag never becomes 1, waitFor gives up after about 5 s and the visibility
        // assertion below fails.
        waitFor(() -> CorpSettings.getAllowedCallNotification(app) == 1);
        // The row is looked up once, above, and re-checked after the resume, which re-reads the
        // setting.
        controller.pause().resume();
        assertEquals(View.VISIBLE, callerId.getVisibility());
    }

    @Test
    public void theEmailTemplateKeepsASubjectWithAPlaceholder() {
        Intent open = tap(settings, R.id.group_box_email_template);
        CreateEmailTemplateActivity template = Robolectric.buildActivity(CreateEmailTemplateActivity.class, open)
                .setup().get();
        EditText subject = template.findViewById(R.id.edt_email_theme);
        subject.setText("Hello ");
        subject.requestFocus();
        // The cursor is placed after "Hello " so that tapping the template name inserts the
        // placeholder at that point. This is why the expected subject is "Hello " followed by the
        // placeholder string.
        subject.setSelection(subject.length());
        template.findViewById(R.id.tv_email_template_name).performClick();
        shadowOf(template).clickMenuItem(R.id.menu_save);
        // Saving from the menu closes the editor, which isFinishing confirms.
        assertTrue(template.isFinishing());

        // The editor is built a second time with no intent, so the subject it shows can only come
        // from what the save stored.
        template = Robolectric.buildActivity(CreateEmailTemplateActivity.class).setup().get();
        assertEquals("Hello " + template.getString(R.string.c_email_theme_name),
                ((EditText) template.findViewById(R.id.edt_email_theme)).getText().toString());
    }

    @Test
    public void accountCancellationIsSentAsALogReport() throws Exception {
        // The feedback server is fetched once before the tap, so it exists before the report
        // screen sends to it.
        FeedbackServer.get();
        settings.findViewById(R.id.tool_box_setting_written_off).performClick();
        Dialog guide = ShadowDialog.getLatestDialog();
        guide.findViewById(R.id.cancellation_guide_accept).performClick();
        // Accepting the cancellation guide starts the report screen with is_written_off_msg set to
        // true.
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("is_written_off_msg", false));

        ReportLogActivity report = Robolectric.buildActivity(ReportLogActivity.class, open).setup().get();
        EditText content = report.findViewById(R.id.report_log_content);
        String request = content.getText().toString();
        // The report screen pre-fills the cancellation request text. That text is kept in request
        // so it can be put back after the empty-content check.
        assertEquals(report.getString(R.string.report_log_written_off_msg), request);
        content.setText("");
        report.findViewById(R.id.report_log_send).performClick();
        // Sending empty content is refused: the field shows the report_log_empty error and no
        // report is sent.
        assertEquals(report.getString(R.string.report_log_empty), content.getError().toString());

        content.setText(request);
        ((EditText) report.findViewById(R.id.report_log_contact)).setText("ann@example.com");
        // The feedback server keeps reports from earlier tests, so the new report is located by
        // the count taken before sending.
        int before = FeedbackServer.get().reports().size();
        report.findViewById(R.id.report_log_send).performClick();
        // Sending runs off the main thread, and the screen finishes once it is done; waitFor polls
        // for that.
        waitFor(report::isFinishing);
        List<Map<String, String>> reports = FeedbackServer.get().reports();
        assertEquals(before + 1, reports.size());
        assertEquals("ann@example.com", reports.get(before).get("email"));
        // endsWith is used because the stored content may hold text placed ahead of the request.
        assertTrue(reports.get(before).get("content").endsWith(request));
    }

    @Test
    public void theOfferedUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Bytes are filled with i times 31 cut to a byte, so the file is not all one value and a
        // misplaced chunk would fail the comparison. For example, i = 9 gives 279, which is stored
        // as 23.
        byte[] apk = new byte[50000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31);
        }
        // The release offers version 99.0 at the URL where the stub server publishes the APK
        // bytes.
        AccountServer.get().release(BcrApplication.CLIENT_APP, new JSONObject().put("version", "99.0")
                .put("url", AccountServer.get().publishFile("app-99.apk", apk)).put("note", "Faster capture"));
        // The download needs WRITE_EXTERNAL_STORAGE, which is granted here before the download is
        // started.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, tap(settings, R.id.group_box_setting_about))
                .setup().get();
        about.findViewById(R.id.tv_query_update).performClick();
        // A one-element array lets the lambda below hand the dialog's view back to the test.
        View[] answer = new View[1];
        waitFor(() -> {
            // The dialog fragment is tagged with AboutActivity's simple name. It may not exist
            // yet, or may not have a view yet, so both cases keep the loop polling.
            DialogFragment dialog = (DialogFragment) about.getSupportFragmentManager()
                    .findFragmentByTag(AboutActivity.class.getSimpleName());
            answer[0] = dialog == null ? null : dialog.getView();
            // The wait ends only when the dialog shows new_version_layout, meaning the offered
            // 99.0 was reported as newer.
            return answer[0] != null && answer[0].findViewById(R.id.new_version_layout).getVisibility() == View.VISIBLE;
        });
        answer[0].findViewById(R.id.btn_update).performClick();

        Intent open = shadowOf(about).getNextStartedActivity();
        DownLoadingActivity download = Robolectric.buildActivity(DownLoadingActivity.class, open).setup().get();
        // The download screen finishes once the file is written and the installer has been
        // started.
        waitFor(download::isFinishing);
        assertEquals("100%", ((TextView) download.findViewById(R.id.tv_percent_size)).getText().toString());
        Intent install = shadowOf(download).getNextStartedActivity();
        // The installer intent carries the APK MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved update.apk in the cache directory must match the published bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(new File(download.getCacheDir(), "update.apk").toPath()));
    }
}
