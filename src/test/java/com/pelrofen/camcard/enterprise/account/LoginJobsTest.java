/*
 * Drives the login and company-registration screens end to end under Robolectric, against the
 * servers that registerCompany points the app at. registerCompany resets the app to a logged-out
 * state, wires the API through TianShuAdapter and registers a new e-mail with password secret7
 * before each test. Each test builds an activity, fills its fields and clicks. It then uses next
 * to poll for the Intent that the click started and builds the following activity from that
 * Intent. The tests check class names, extras, and what AccountServer or TeamServerStub record for
 * the token the app now holds.
 */
package com.pelrofen.camcard.enterprise.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.MainFrameActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.ShowWebDataActivity;
import com.pelrofen.camcard.provider.CamCardContract;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UserInfo;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import app.res.DialogHelper;
import network.TianShuAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AccountServer;
import stubs.server.StubServer;
import stubs.server.TeamServerStub;

/** Logging in on LoginAccountActivity, through the second-step code, to the main screen, and its way in to a
 * company's registration, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class LoginJobsTest {
    /**
     * A new address for each test, built from System.nanoTime in registerCompany, so one test's
     * registration does not clash with an earlier one on the shared servers.
     */
    private String email;

    /** The app pointed at the stand-ins as its start does, and a company registered by e-mail. */
    @Before
    public void registerCompany() throws Exception {
        // Set first so that the API objects created below send their calls to StubServer's URL.
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        // Called only so that the TeamServerStub singleton exists before any registration request
        // needs it; the return value is not used.
        TeamServerStub.get();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // a fresh install: only the seeded placeholder, not the login an earlier test's database helper kept
        app.getContentResolver().delete(CamCardContract.Accounts.CONTENT_URI, "account_state>0", null);
        // Re-reads the current account after the delete, so the application no longer holds a
        // login left by an earlier test.
        app.updateCurrentAccount();
        // Order matters: the adapter must be installed before the next line takes the account API
        // from TianShuAPI and hands it to the CCS API.
        TianShuAPI.setAdapter(new TianShuAdapter(app.getAppId()), "1.1", app, 1);
        MainApplication.getCCSApi().setAccountAPI(TianShuAPI.getAccountAPI());
        email = "owner" + System.nanoTime() + "@corp.example";
        // Registers the company whose password is secret7; the login test's submit("secret7") must
        // use the same value.
        MainApplication.getCCSApi().sendActivateEmail(email, "Owner", "Corp", "secret7", "13800000000", 1, "en",
                "test", "vendor", 5);
    }

    /**
     * Polls at most 200 times, 25 ms apart (about 5 s). Each round idles the main looper so that
     * callbacks posted by background work can run. On timeout it returns without failing and
     * leaves the caller's assertion to report the problem.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A one-element array holds the result because a lambda cannot assign a local variable. It
     * returns null if nothing starts in time, and the caller's getComponent then throws.
     */
    private static Intent next(Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Builds a fresh login screen on every call, so nothing typed in an earlier screen carries
     * over.
     */
    private LoginAccountActivity submit(String password) {
        LoginAccountActivity login = Robolectric.buildActivity(LoginAccountActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_pwd)).setText(password);
        // The click only starts the login and the outcome arrives later, which is why callers wait
        // with next or waitFor.
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    @Test
    public void theCodeSentToTheAccountLogsInAndOpensTheMainScreen() throws Exception {
        // A correct password leads first to the second-step code screen, not to the main screen.
        Intent verify = next(submit("secret7"));
        assertEquals(LoginVerifyCodeActivity.class.getName(), verify.getComponent().getClassName());

        // Built from the started Intent, so the code screen receives whatever extras the login
        // screen passed to it.
        LoginVerifyCodeActivity code = Robolectric.buildActivity(LoginVerifyCodeActivity.class, verify).setup().get();
        ((EditText) code.findViewById(R.id.login_verify_code_input)).setText(AccountServer.get().lastCode(email));
        // Clicked after the field holds the code that AccountServer last issued for this e-mail,
        // so the code typed is the one actually sent.
        code.findViewById(R.id.login_verify_code_btn).performClick();

        assertEquals(MainFrameActivity.class.getName(), next(code).getComponent().getClassName());
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Checks both sides of the login: the account the app stores as current, and the account
        // the server ties to the token TianShuAPI now holds.
        assertEquals(email, app.updateCurrentAccount().getEmail());
        assertEquals(email, AccountServer.get().accountOf(TianShuAPI.getToken()).email);
    }

    @Test
    public void aWrongPasswordStaysOnTheLoginScreen() throws Exception {
        LoginAccountActivity login = submit("wrong-7");
        // A failed login shows a dialog fragment tagged LOGIN instead of opening a screen, so the
        // test waits for that tag.
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("LOGIN") != null);
        LoginAccountFragment.MessageDialogFragment dialog = (LoginAccountFragment.MessageDialogFragment)
                login.getSupportFragmentManager().findFragmentByTag("LOGIN");
        assertEquals(login.getString(R.string.login_fail),
                dialog.getArguments().getString(LoginAccountFragment.MessageDialogFragment.EXTRA_TITLE));
        // No started activity confirms that the user stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theLoginScreensRegisterControlOpensTheCompanyFormForTheSizeChosen() throws Exception {
        LoginAccountActivity login = Robolectric.buildActivity(LoginAccountActivity.class).setup().get();
        login.findViewById(R.id.tv_register).performClick();
        // The register control shows the size sheet as a plain Dialog, which is fetched as the
        // latest dialog shown.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.tv_6_to_29).performClick();
        // Choosing a size must close the sheet before the guide screen opens.
        assertFalse(sheet.isShowing());

        Intent guide = next(login);
        assertEquals(CreateCorpAccountGuideActivity.class.getName(), guide.getComponent().getClassName());
        CreateCorpAccountGuideActivity start = Robolectric.buildActivity(CreateCorpAccountGuideActivity.class, guide)
                .setup().get();
        start.findViewById(R.id.btn_start).performClick();
        Intent form = next(start);
        assertEquals(CreateCorpAccountActivity.class.getName(), form.getComponent().getClassName());
        // The 6-to-29 choice reaches the form as its upper bound, 29; the default of 0 would show
        // that the extra was missing.
        assertEquals(29, form.getIntExtra("EXTRA_CORP_REGISTER_PLAN_COUNT", 0));
    }

    @Test
    public void theRegisterGuidePagesCallOpensTheSizeQuestionnaireAndTheFormForTheSizeChosen() throws Exception {
        // Opens the web guide directly in its register-guide mode instead of going through the
        // login screen.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ShowWebDataActivity.class)
                .putExtra(ShowWebDataActivity.EXTRA_TYPE, ShowWebDataActivity.TYPE_REGISTER_GUIDE);
        ShowWebDataActivity guide = Robolectric.buildActivity(ShowWebDataActivity.class, open).setup().get();
        // The page reaches the app through the object registered on the WebView under the name
        // CCBJSAPI, and register is called on that object.
        Object bridge = shadowOf((WebView) guide.findViewById(R.id.web_view)).getJavascriptInterface("CCBJSAPI");
        // Looked up by reflection because the bridge's class is not visible to this test;
        // setAccessible allows the call even if that class is not public.
        Method register = bridge.getClass().getMethod("register");
        register.setAccessible(true);
        // the page's script calls in on the WebView's bridge thread, not the main one
        Thread script = new Thread(() -> {
            try {
                register.invoke(bridge);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // start followed by join means the call has finished before the wait begins, but anything
        // it posted to the main thread still needs the looper idled inside waitFor.
        script.start();
        script.join();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        DialogHelper sizes = (DialogHelper) ShadowDialog.getLatestDialog();
        assertTrue(sizes != null && sizes.isShowing());
        // List position 1 leads to the same plan count of 29 as the 6-to-29 row on the login
        // sheet, as the assertion below checks.
        sizes.getListView().performItemClick(null, 1, 1);
        Intent form = next(guide);
        assertEquals(CreateCorpAccountActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(29, form.getIntExtra("EXTRA_CORP_REGISTER_PLAN_COUNT", 0));
    }

    @Test
    public void aCompanyRegisteredByMobileIsLoggedInAndGoesToTheMainScreen() throws Exception {
        // For a non-negative nanoTime the suffix is 1000 to 9999, for example a remainder of 42
        // gives 1042, so repeated runs rarely reuse a mobile number.
        String mobile = "201234" + (1000 + System.nanoTime() % 9000);
        CreateCorpAccountActivity form = Robolectric.buildActivity(CreateCorpAccountActivity.class).setup().get();
        TextView areaCode = form.findViewById(R.id.txt_select_phone_area_code);
        // The area code fills in asynchronously, and the form is used only once it is shown.
        waitFor(() -> areaCode.getText().length() > 0);
        // Switches the form to registration by mobile, so the mobile field below is the one the
        // form sends.
        form.findViewById(R.id.switch_create_account_method_text).performClick();
        ((EditText) form.findViewById(R.id.edit_mobile_input)).setText(mobile);
        ((EditText) form.findViewById(R.id.edit_pwd_input)).setText("secret77");
        ((EditText) form.findViewById(R.id.edit_name_input)).setText("Ann Lee");
        ((EditText) form.findViewById(R.id.edit_company_input)).setText("Lee Trading");
        form.findViewById(R.id.next_step_btn).performClick();
        // The first click, made before the agreement box is ticked, must only show the
        // agree-to-terms toast.
        assertEquals(form.getString(R.string.cc_base_4_4_register_agree), ShadowToast.getTextOfLatestToast());
        ((CheckBox) form.findViewById(R.id.check_contracts_box)).setChecked(true);
        form.findViewById(R.id.next_step_btn).performClick();

        // No error on the mobile field means local validation passed, so a missing next screen
        // would point to the server call.
        assertNull(((EditText) form.findViewById(R.id.edit_mobile_input)).getError());
        Intent verify = next(form);
        // The failure message carries the latest toast to show what the form reported; verify may
        // be null if nothing started.
        assertEquals("toast: " + ShadowToast.getTextOfLatestToast(), VerifyMobileActivity.class.getName(),
                verify == null ? null : verify.getComponent().getClassName());
        VerifyMobileActivity code = Robolectric.buildActivity(VerifyMobileActivity.class, verify).setup().get();
        ((EditText) code.findViewById(R.id.verify_code_input_edit)).setText(TeamServerStub.get().lastCode(mobile));
        // The code typed is the one TeamServerStub last recorded for this mobile number.
        code.findViewById(R.id.complete_verify_btn).performClick();

        Intent main = next(code);
        // Registration goes back through the login screen with EXTRA_GOMAIN set, rather than
        // opening the main screen itself.
        assertEquals(LoginAccountActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(true, main.getBooleanExtra(LoginAccountActivity.EXTRA_GOMAIN, false));
        // The token now held belongs to the account with the new mobile number, which shows that
        // the app logged in as it.
        assertEquals(mobile, AccountServer.get().accountOf(TianShuAPI.getToken()).mobile);
    }
}
