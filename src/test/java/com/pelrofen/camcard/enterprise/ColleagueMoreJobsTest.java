package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.pelrofen.camcard.enterprise.fragments.StaffListFragment;
import com.pelrofen.camcard.enterprise.fragments.filter.FilterDepartmentFragment;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.provider.CamCardContract;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.DepartmentInfo;
import com.pelrofen.crypto.CryptoUtil;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UserInfo;

import java.lang.reflect.Field;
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
import network.TianShuAdapter;
import stubs.server.AccountServer;
import stubs.server.StubServer;
import stubs.server.TeamServerStub;

/** The pickers of subordinates and departments, and inviting a colleague by the company's link. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ColleagueMoreJobsTest {
    private MainApplication app;
    private CCSAPI api;
    private String ann;
    private final List<String> colleagues = new ArrayList<>();

    public static class Picks {
        final List<Object> got = new ArrayList<>();

        @Subscribe
        public void on(FilterInfoHolder holder) {
            got.add(holder.getFilterInfo());
        }
    }

    /** Signs in with a fresh account API, as after a restart (a live API keeps the token it has). */
    private String logIn(String email, String password) throws Exception {
        TianShuAPI.setAdapter(new TianShuAdapter("test"), "1.1", null, 1);
        api.setAccountAPI(TianShuAPI.getAccountAPI());
        String uid = TianShuAPI.getAccountAPI().queryUser("email", email);
        TianShuAPI.login2(email, password, "Android-test", "device-1", "test", "email", uid, -1, "pid", false, "vendor");
        return uid;
    }

    /** Ann opens a company; Bob and Carl join it under her, in Sales and in Support. */
    @Before
    public void companyOfThree() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        TeamServerStub.get();
        TianShuAPI.setAdapter(new TianShuAdapter("test"), "1.1", null, 1);
        api = new CCSAPI(1, Const.DIR_IMG_TRIM, Const.DIR_VCF, Const.DIR_NOTE_IMAGE, "test");
        api.setAccountAPI(TianShuAPI.getAccountAPI());
        ann = "ann" + System.nanoTime() + "@corp.example";
        api.sendActivateEmail(ann, "Ann", "Corp", "secret7", "13800000000", 1, "en", "test", "vendor", 5);
        AccountServer.Account a = AccountServer.get().account("email", ann);
        for (String[] c : new String[][]{{"Bob", "Sales"}, {"Carl", "Support"}}) {
            String email = c[0].toLowerCase() + System.nanoTime() + "@corp.example";
            colleagues.add(email);
            AccountServer.get().addAccount("email", email, "secret8");
            AccountServer.Account b = AccountServer.get().account("email", email);
            b.corpId = a.corpId;
            b.firstName = c[0];
            logIn(email, "secret8");
            api.getAllColleagues();
            b.superior = a.uid;
            b.department = c[1];
        }
        String uid = logIn(ann, "secret7");
        ContentValues values = new ContentValues();
        values.put("account_state", 1);
        values.put("account_uid", uid);
        values.put("account_name", ann);
        values.put("account_pwd", CryptoUtil.encrypt(ann, "secret7"));
        app.getContentResolver().insert(CamCardContract.Accounts.CONTENT_URI, values);
        app.updateCurrentAccount();
        Field field = MainApplication.class.getDeclaredField("ccsApi");
        field.setAccessible(true);
        field.set(null, api);
    }

    private static List<String> rows(ListView list, int atLeast) throws InterruptedException {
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
        assertEquals("[" + app.getString(R.string.c_all_sub_cards) + ", Bob, Carl]", rows(staffList, 3).toString());
        click(staff, staffList, 2);
        Activity departments = Robolectric.buildActivity(FilterDepartmentFragment.Activity.class, new Intent()
                .putExtra("EXTRA_TYPE", 1).putExtra("EXTRA_IGNORE_DEFAULT", true)).setup().get();
        ListView departmentList = departments.findViewById(R.id.listview_department);
        assertEquals(2, rows(departmentList, 2).size());
        click(departments, departmentList, 1);
        assertTrue(staff.isFinishing() && departments.isFinishing());
        assertEquals("Carl", picks.got.get(0).toString());
        assertEquals("Support", ((DepartmentInfo) picks.got.get(1)).name);
        EventBus.getDefault().unregister(picks);

        // Ann copies the invite link and shares it.
        Activity invite = Robolectric.buildActivity(InviteColleagueActivity.class).setup().get();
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
        Intent send = shared.hasExtra(Intent.EXTRA_INTENT) ? shared.getParcelableExtra(Intent.EXTRA_INTENT) : shared;
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));

        // Bob is no admin: the server refuses him the link and he is told so.
        logIn(colleagues.get(0), "secret8");
        clipboard.clearPrimaryClip();
        invite.findViewById(R.id.invite_copy_layout).performClick();
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof DialogHelper); i++) {
            idle(30);
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!clipboard.hasPrimaryClip());
    }
}
