/*
 * Exercises account flows against the stub account and team servers: token renewal and logout, a
 * relogin refused for the device limit, company sign-up by e-mail or from a personal account, and
 * the EU privacy consent. The before-hook waits for the app's initWork thread and removes account
 * rows with a positive state. It then installs a fresh account API adapter with the application as
 * login listener and joins that API to the team API. The tests drive screens with Robolectric and
 * check both the activities those screens start, read via next(), and the account records that
 * AccountServer holds.
 */
package com.pelrofen.camcard.enterprise.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.MainFrameActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.SettingActivity;
import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.camcard.enterprise.gdpr.GdprManager;
import com.pelrofen.camcard.provider.CamCardContract;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UserInfo;
import com.pelrofen.webview.WebViewActivity;

import app.ralreza.RalreZa;

import java.util.function.BooleanSupplier;

import network.TianShuAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.AccountServer;
import stubs.server.StubServer;
import stubs.server.TeamServerStub;

/** Logout and relogin, company registration by e-mail and from a personal account, the EU consent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class AccountMoreJobsTest {
    static final String PASSWORD = "secret77";
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @Before
    public void freshInstall() throws Exception {
        // Waiting first keeps the start thread's login of an earlier test's account from mixing
        // with this setup.
        TeamLogin.waitForTheStartThread();
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        TeamServerStub.get();
        // Only logged-in rows with a state above 0 are removed, and the current account is then
        // refreshed to match.
        app.getContentResolver().delete(CamCardContract.Accounts.CONTENT_URI, "account_state>0", null);
        app.updateCurrentAccount();
        // The application is passed as the login listener, so the app hears logins and errors from
        // this new account API.
        TianShuAPI.setAdapter(new TianShuAdapter(app.getAppId()), "1.1", app, 1);
        // The team API is joined to the new account API, so team calls use the session that the
        // next login creates.
        MainApplication.getCCSApi().setAccountAPI(TianShuAPI.getAccountAPI());
    }

    /**
     * Runs at most 200 rounds of 25 ms, about 5 s, idling the main looper each round. On timeout
     * it returns without failing.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Intent next(Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        // The intent is captured inside the condition, because getNextStartedActivity consumes
        // what it returns. If nothing is started within about 5 s, the method returns null and the
        // caller's getComponent throws.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** A company registered by e-mail, its administrator logged in by the login screen's task. */
    private String loggedInAdmin() throws Exception {
        // nanoTime makes each e-mail address unique, so accounts left on the shared server by
        // earlier tests do not clash.
        String email = "admin" + System.nanoTime() + "@corp.example";
        MainApplication.getCCSApi().sendActivateEmail(email, "Ann", "Corp", PASSWORD, "", 1, "en", "test", "vendor", 1);
        LoginAccountActivity host = Robolectric.buildActivity(LoginAccountActivity.class).setup().get();
        // The fragment is never attached; setActivity gives its login task the host it needs.
        LoginAccountFragment fragment = new LoginAccountFragment();
        fragment.setActivity(host);
        fragment.new LoginTask(host).execute(email, PASSWORD, "Android-test", BcrApplication.TS_CLIENT_ID,
                BcrApplication.CLIENT_APP);
        // updateCurrentAccount re-reads the account row on each poll, so the wait ends once the
        // task has stored the admin's row.
        waitFor(() -> email.equals(app.updateCurrentAccount().getEmail()));
        assertEquals(email, app.getCurrentAccount().getEmail());
        return email;
    }

    @Test
    public void anExpiredTokenIsRenewedByReloginAndTheSettingsLogoutOpensTheLoginScreen() throws Exception {
        String email = loggedInAdmin();
        String old = TianShuAPI.getAccountAPI().getToken();
        // The server now refuses the old token. The query below must fail with code 105, and the
        // relogin is expected to have happened by then.
        AccountServer.get().expire(old);
        try {
            MainApplication.getCCSApi().queryLimitInfo();
            fail();
        } catch (BaseException e) {
            assertEquals(105, e.code);
        }
        String renewed = TianShuAPI.getAccountAPI().getToken();
        assertNotEquals(old, renewed);
        // The renewed token belongs to the same admin, and the stored row is still in the
        // logged-in state 1.
        assertEquals(email, AccountServer.get().accountOf(renewed).email);
        assertEquals(1, app.updateCurrentAccount().getState());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tool_box_setting_logout).performClick();
        // Confirming the logout dialog's positive button is what signs the account out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginAccountActivity.class.getName(), next(settings).getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // After logout, the row's state drops below 1 and the account API holds no token.
        assertTrue(app.updateCurrentAccount().getState() < 1);
        assertEquals(null, TianShuAPI.getAccountAPI().getToken());
    }

    @Test
    public void aReloginRefusedForTheDeviceLimitOpensTheLoginScreenWithIt() throws Exception {
        String email = loggedInAdmin();
        AccountServer.Account account = AccountServer.get().account("email", email);
        // A limit of one device means the second phone's login below pushes this device's session
        // out.
        account.maxDevices = 1;
        // another phone logs in and pushes this one out
        new RalreZa(1, null).login(email, "email", PASSWORD, String.valueOf(account.uid), "Android-2", "device-2",
                BcrApplication.CLIENT_APP, -1, null, true, null);
        Robolectric.buildActivity(SettingActivity.class).setup();
        // only what the 103 starts counts
        while (shadowOf(app).getNextStartedActivity() != null) {
        }

        // Calling onError with code 103 directly stands for the error a relogin would report. The
        // login intent must carry the 290 dialog flag and the device limit of 1.
        app.onError(103);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginAccountActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("EXTRA_SHOW_290_DIALOG", false));
        assertEquals(1, login.getIntExtra("EXTRA_290_MAX_DEVICE_COUNT", 0));
        assertTrue(app.updateCurrentAccount().getState() < 1);
    }

    @Test
    public void aCompanyRegisteredByEmailLogsInFromTheVerifyScreen() throws Exception {
        String email = "new" + System.nanoTime() + "@corp.example";
        CreateCorpAccountActivity form = Robolectric.buildActivity(CreateCorpAccountActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.edit_email_input)).setText(email);
        ((EditText) form.findViewById(R.id.edit_pwd_input)).setText(PASSWORD);
        ((EditText) form.findViewById(R.id.edit_name_input)).setText("Ann Lee");
        ((EditText) form.findViewById(R.id.edit_company_input)).setText("Lee Trading");
        ((CheckBox) form.findViewById(R.id.check_contracts_box)).setChecked(true);
        // The form is filled and the contracts box ticked before Next is clicked. The verify
        // screen is expected as the next activity.
        form.findViewById(R.id.next_step_btn).performClick();

        Intent verify = next(form);
        assertEquals(VerifyEmailActivity.class.getName(), verify.getComponent().getClassName());
        VerifyEmailActivity screen = Robolectric.buildActivity(VerifyEmailActivity.class, verify).setup().get();
        screen.findViewById(R.id.verify_email_login_btn).performClick();

        // Logging in from the verify screen opens the main screen. The server token must be the
        // new admin's, and the account must now have a nonzero company id.
        assertEquals(MainFrameActivity.class.getName(), next(screen).getComponent().getClassName());
        assertEquals(email, AccountServer.get().accountOf(TianShuAPI.getToken()).email);
        assertNotEquals(0, AccountServer.get().account("email", email).corpId);
    }

    @Test
    public void aPersonalAccountOpensACompanyOnceTheEmptyCompanyIsFilledIn() throws Exception {
        String email = "me" + System.nanoTime() + "@mail.example";
        // This account has no company id yet, which makes it a personal account on the server.
        AccountServer.get().addAccount("email", email, PASSWORD);
        CreateCorpAccountWithCamcardActivity login =
                Robolectric.buildActivity(CreateCorpAccountWithCamcardActivity.class).setup().get();
        shadowOf(login).getNextStartedActivity(); // the contacts permission request, left unanswered
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_pwd)).setText(PASSWORD);
        // The login should lead to the form for completing company information.
        login.findViewById(R.id.login_btn).performClick();

        Intent complete = next(login);
        assertEquals(CompleteInfoActivity.class.getName(), complete.getComponent().getClassName());
        CompleteInfoActivity info = Robolectric.buildActivity(CompleteInfoActivity.class, complete).setup().get();
        ((EditText) info.findViewById(R.id.name_input_edit)).setText("Ann Lee");
        info.findViewById(R.id.complete_btn).performClick();
        // With the company field left empty, a required-fields dialog names the company field. No
        // company is created, and the account's corpId stays 0.
        assertEquals(info.getString(R.string.c_tips_required_fields, info.getString(R.string.company)),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, AccountServer.get().account("email", email).corpId);

        ((EditText) info.findViewById(R.id.company_input_edit)).setText("Lee Trading");
        info.findViewById(R.id.complete_btn).performClick();
        Intent done = next(info);
        assertEquals(LoginAccountActivity.class.getName(), done.getComponent().getClassName());
        // Once the company is filled in, the flow returns to the login screen with EXTRA_GOMAIN
        // set, and the account now has a company id.
        assertTrue(done.getBooleanExtra(LoginAccountActivity.EXTRA_GOMAIN, false));
        assertNotEquals(0, AccountServer.get().account("email", email).corpId);
    }

    /** The EU user's consent as MainFrameActivity asks for it: the country confirmed, then the policy page. */
    private WebViewActivity policyPage() throws Exception {
        FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The SIM country "de" makes the user count as being in the EU before the consent query
        // runs.
        shadowOf(main.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        // The EU authorization query runs before the window is tried, so GdprManager knows that
        // consent is needed.
        TianShuAPI.queryEUAuth();
        GdprManager.get().tryShowEUAuthWindow(main);
        // Idling the main looper commits the country dialog fragment, so it can be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment country = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(GdprManager.GDPRConfirmFragmentDialogTAG);
        // Confirming the country opens the policy page, which must load the EU privacy policy URL.
        country.getView().findViewById(R.id.tv_confirm).performClick();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next(main)).setup().get();
        assertEquals(GdprManager.EU_PRIVACY_POLICY_URL,
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        return page;
    }

    @Test
    public void anEuUserAgreesToThePrivacyPolicyAndTheServerKeepsTheConsent() throws Exception {
        AccountServer.Account account = AccountServer.get().account("email", loggedInAdmin());
        policyPage().findViewById(R.id.bt_ok).performClick();
        // The consent is sent in the background, and the stored flag turns true once it is done.
        waitFor(() -> GdprManager.get().getEUShowFromSP(app));

        assertEquals(1, account.euAuth);
        assertEquals(1, account.privacyPolicy);
        // Agreeing records euAuth as 1 and privacyPolicy as 1, with the country stored as "DE"
        // from the SIM's "de". A new query then reports that the GDPR window is no longer needed.
        assertEquals("DE", account.country);
        TianShuAPI.queryEUAuth();
        assertFalse(TianShuAPI.isNeedShowGDPR());
    }

    @Test
    public void refusingThePrivacyPolicyIsRecordedAndLogsOut() throws Exception {
        AccountServer.Account account = AccountServer.get().account("email", loggedInAdmin());
        WebViewActivity page = policyPage();
        page.findViewById(R.id.bt_cancel).performClick();
        // Refusing the policy asks for confirmation, and the positive button confirms the refusal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginAccountActivity.class.getName(), next(page).getComponent().getClassName());
        // The refusal reaches the server after the login screen is started, so the test waits for
        // privacyPolicy to become 2.
        waitFor(() -> account.privacyPolicy == 2);

        assertEquals(2, account.privacyPolicy);
        assertTrue(app.updateCurrentAccount().getState() < 1);
    }
}
