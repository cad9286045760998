/*
 * Exercises the colleague pickers and the invite screen for a company of three on the stub server.
 * The setup makes Ann the owner, with Bob in Sales and Carl in Support both reporting to her. The
 * picker screens announce each choice on the default EventBus, where Picks collects them in order.
 * The invite part first runs logged in as Ann, then logs in Bob and repeats the copy, so it
 * depends on that order. Lists and the clipboard fill asynchronously, so each check polls with
 * short sleeps and main-looper idles.
 */
package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.pelrofen.camcard.enterprise.fragments.StaffListFragment;
import com.pelrofen.camcard.enterprise.fragments.filter.FilterDepartmentFragment;
import com.pelrofen.camcard.sales.api.DepartmentInfo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.cardholder.FilterInfoHolder;
import app.res.DialogHelper;
import stubs.server.AccountServer;
import stubs.server.StubServer;

/** The pickers of subordinates and departments, and inviting a colleague by the company's link. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ColleagueMoreJobsTest {
    private MainApplication app;
    private String ann;
    private final List<String> colleagues = new ArrayList<>();

    public static class Picks {
        /**
         * Filled in event order, so index 0 is the first pick and index 1 the second.
         */
        final List<Object> got = new ArrayList<>();

        @Subscribe
        public void on(FilterInfoHolder holder) {
            got.add(holder.getFilterInfo());
        }
    }

    /** Ann opens a company; Bob and Carl join it under her, in Sales and in Support. */
    @Before
    public void companyOfThree() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        TeamLogin team = new TeamLogin("Ann", null);
        ann = team.owner.email;
        for (String[] c : new String[][]{{"Bob", "Sales"}, {"Carl", "Support"}}) {
            // Each colleague's superior is set to Ann's uid, which makes both appear as her
            // subordinates in the staff picker.
            AccountServer.Account b = team.colleague(c[0]);
            colleagues.add(b.email);
            b.superior = team.owner.uid;
            b.department = c[1];
        }
        // Stores Ann's account so that the activities built later run logged in as her.
        TeamLogin.storeAccount(String.valueOf(team.owner.uid), ann, TeamLogin.PASSWORD);
    }

    private static List<String> rows(ListView list, int atLeast) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, until the adapter has atLeast rows;
        // on timeout the rows present are returned as they are.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < atLeast); i++) {
            idle(50);
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return names;
    }

    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent click(Activity activity, ListView list, int position) {
        // Returns null when the click starts no activity, which the pickers below do not.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void subordinatesAndDepartmentsArePickedAndOnlyTheAdminInvites() throws Exception {
        Picks picks = new Picks();
        EventBus.getDefault().register(picks);
        // As the card filter opens the subordinates, and the record filter the departments.
        Activity staff = Robolectric.buildActivity(StaffListFragment.Activity.class, new Intent()
                .putExtra("EXTRA_TYPE", 5).putExtra("EXTRA_SELECT_TYPE", 1)).setup().get();
        ListView staffList = staff.findViewById(R.id.listview_staff);
        // The first row is the all-subordinates entry, so Bob and Carl sit at positions 1 and 2.
        assertEquals("[" + app.getString(R.string.c_all_sub_cards) + ", Bob, Carl]", rows(staffList, 3).toString());
        click(staff, staffList, 2);
        Activity departments = Robolectric.buildActivity(FilterDepartmentFragment.Activity.class, new Intent()
                .putExtra("EXTRA_TYPE", 1).putExtra("EXTRA_IGNORE_DEFAULT", true)).setup().get();
        ListView departmentList = departments.findViewById(R.id.listview_department);
        assertEquals(2, rows(departmentList, 2).size());
        click(departments, departmentList, 1);
        // Each picker finishes itself once a row is chosen.
        assertTrue(staff.isFinishing() && departments.isFinishing());
        assertEquals("Carl", picks.got.get(0).toString());
        assertEquals("Support", ((DepartmentInfo) picks.got.get(1)).name);
        EventBus.getDefault().unregister(picks);

        // Ann copies the invite link and shares it.
        Activity invite = Robolectric.buildActivity(InviteColleagueActivity.class).setup().get();
        // The expected link is built from the stub server address and Ann's company id, as the
        // server issues it.
        String link = StubServer.get().url() + "/corp/invite?corp_id=" + AccountServer.get().account("email", ann).corpId;
        invite.findViewById(R.id.invite_copy_layout).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        for (int i = 0; i < 100 && !clipboard.hasPrimaryClip(); i++) {
            idle(30);
        }
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        invite.findViewById(R.id.invite_share_layout).performClick();
        Intent shared = null;
        for (int i = 0; i < 100 && shared == null; i++) {
            idle(30);
            shared = shadowOf(invite).getNextStartedActivity();
        }
        // The share may come wrapped in a chooser; its inner intent carries the text.
        Intent send = shared.hasExtra(Intent.EXTRA_INTENT) ? shared.getParcelableExtra(Intent.EXTRA_INTENT) : shared;
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));

        // Bob is no admin: the server refuses him the link and he is told so.
        TeamLogin.logIn(colleagues.get(0), "secret8");
        // Clearing the clipboard keeps Ann's copied link from passing the final check.
        clipboard.clearPrimaryClip();
        invite.findViewById(R.id.invite_copy_layout).performClick();
        // Waits until a DialogHelper dialog is the latest one, the message telling Bob he is
        // refused.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof DialogHelper); i++) {
            idle(30);
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!clipboard.hasPrimaryClip());
    }
}
