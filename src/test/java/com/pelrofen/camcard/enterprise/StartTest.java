/*
 * Launches the app as its launcher icon does and checks where the splash screen sends each kind of
 * account row. Each test first deletes every account row and refreshes the current account, then
 * uses account() to insert a row with a chosen account_state. launch() builds SplashActivity from
 * the launcher intent and advances the main looper by two seconds. next() names the class of the
 * activity that the splash or guide started, or returns null if none was started.
 */
package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.enterprise.account.AccountVerifyingActivity;
import com.pelrofen.camcard.enterprise.account.LoginAccountActivity;
import com.pelrofen.camcard.enterprise.fragments.BusinessActivityFragment;
import com.pelrofen.camcard.enterprise.fragments.CompanyClientListFragment;
import com.pelrofen.camcard.enterprise.fragments.MyCardFragment;
import com.pelrofen.camcard.enterprise.fragments.task.TaskListFragment;
import com.pelrofen.camcard.provider.CamCardContract;

import app.util.CorpSettings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app starts from its launcher and the splash routes by the current account. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class StartTest {

    private MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * The app's database helper is a static that outlives each test's application (on a device the
     * process ends with it), so each test starts as a fresh install does: with no account rows.
     */
    @Before
    public void freshInstall() {
        app().getContentResolver().delete(CamCardContract.Accounts.CONTENT_URI, null, null);
        // The app's current account is refreshed after the delete, so it no longer holds an
        // account from an earlier test.
        app().updateCurrentAccount();
    }

    private void account(int state) {
        ContentValues values = new ContentValues();
        values.put("account_state", state);
        values.put("account_uid", "1001");
        values.put("account_name", "ann@example.com");
        app().getContentResolver().insert(CamCardContract.Accounts.CONTENT_URI, values);
        // The splash screen routes by the current account, so the current account is refreshed
        // after every insert.
        app().updateCurrentAccount();
    }

    /** Opens the launcher activity as tapping the icon does and lets the 2 s splash run out. */
    private Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // This asserts that the manifest's launcher entry resolves to SplashActivity before that
        // activity is built directly.
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Advancing the looper by 2 s runs any callbacks posted with a delay of up to 2 s, so the
        // splash timer finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return splash;
    }

    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // This is null-safe: if nothing was started, it returns null instead of throwing.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static Fragment shownTab(MainFrameActivity main) {
        // Idling the looper first commits pending fragment transactions, so the hidden state read
        // below is current.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Returns the first fragment in the manager's list that is not hidden, or null if
            // every fragment is hidden.
            if (!f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void withoutAnAccountTheGuideShowsAndItsButtonOpensLogin() {
        Activity splash = launch();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.layout_splash_container).getVisibility());
        // With no account, the splash screen starts nothing on its own; it waits on the guide.
        assertNull(next(splash));
        splash.findViewById(R.id.btn_splash_login).performClick();
        assertEquals(LoginAccountActivity.class.getName(), next(splash));
    }

    @Test
    public void aLoggedInAccountOpensTheMainScreenAndItsFourTabs() {
        account(1);
        // State 1 marks a logged-in account, which the splash screen routes straight to the main
        // screen.
        assertEquals(MainFrameActivity.class.getName(), next(launch()));

        // The started intent is only recorded, not run, so the main screen is built here directly.
        MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class).setup().get();
        // Before any tab is tapped, the client list is the shown tab.
        assertTrue(shownTab(main) instanceof CompanyClientListFragment);
        main.findViewById(R.id.ll_tab_task).performClick();
        assertTrue(shownTab(main) instanceof TaskListFragment);
        main.findViewById(R.id.ll_tab_note).performClick();
        assertTrue(shownTab(main) instanceof BusinessActivityFragment);
        main.findViewById(R.id.ll_tab_mine).performClick();
        assertTrue(shownTab(main) instanceof MyCardFragment);
    }

    @Test
    public void loggedOutAndPlaceholderAccountsStayOnTheGuide() {
        // States 0, 2 and -1 each stay on the guide. Each round deletes its row at the end, so the
        // next state is tested alone.
        for (int state : new int[] {0, 2, -1}) {
            account(state);
            Activity splash = launch();
            // The state is put into the failure message so a failure shows which state broke.
            assertEquals("state " + state, View.VISIBLE,
                    splash.findViewById(R.id.layout_splash_container).getVisibility());
            assertNull("state " + state, next(splash));
            app().getContentResolver().delete(CamCardContract.Accounts.CONTENT_URI, null, null);
        }
    }

    @Test
    public void anAccountAwaitingVerificationOpensTheVerifyingScreen() {
        // State 5 routes the splash screen to the verifying screen instead of the main screen.
        account(5);
        assertEquals(AccountVerifyingActivity.class.getName(), next(launch()));
    }

    @Test
    public void aGesturePasswordLocksTheAppBeforeTheMainScreen() {
        account(1);
        // With a gesture password saved, even a logged-in account goes to the lock screen before
        // the main screen.
        CorpSettings.saveLocalGesturePassword("0124");
        assertEquals(GesturePasswordLockActivity.class.getName(), next(launch()));
    }
}
