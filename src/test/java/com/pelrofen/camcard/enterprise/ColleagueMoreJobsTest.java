package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.pelrofen.camcard.enterprise.fragments.CCNotificationFragment;
import com.pelrofen.camcard.enterprise.fragments.StaffListFragment;
import com.pelrofen.camcard.enterprise.fragments.filter.FilterDepartmentFragment;
import com.pelrofen.camcard.enterprise.service.CallStateForegroundService;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import com.pelrofen.camcard.provider.CamCardContract;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.DepartmentInfo;
import com.pelrofen.crypto.CryptoUtil;
import com.pelrofen.database.InComingCallDatabase;
import com.pelrofen.database.dao.InComingCallDao;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UserInfo;
import com.pelrofen.tsapp.message.MessageService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.cardholder.FilterInfoHolder;
import app.files.MessageUtil;
import app.res.DialogHelper;
import network.TianShuAdapter;
import stubs.server.AccountServer;
import stubs.server.CallerCardStub;
import stubs.server.StubServer;
import stubs.server.TeamServerStub;

/**
 * The pickers of subordinates and departments, inviting a colleague, the message centre's lists
 * filled from /jmsg, and the caller look-ups the worker retries after a call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ColleagueMoreJobsTest {
    private MainApplication app;
    private CCSAPI api;
    private String ann;
    private final List<String> colleagues = new ArrayList<>();
    private TianShuAPI.LoginListener listener;

    public static class Picks {
        final List<Object> got = new ArrayList<>();

        @Subscribe
        public void on(FilterInfoHolder holder) {
            got.add(holder.getFilterInfo());
        }
    }

    /** Signs in with a fresh account API, as after a restart (a live API keeps the token it has). */
    private String logIn(String email, String password) throws Exception {
        TianShuAPI.setAdapter(new TianShuAdapter("test"), "1.1", listener, 1);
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
            TeamServerStub.get().place(b.uid, a.uid, c[1]);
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

    private static String vcf(String title) {
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nORG:Acme\r\nTITLE:" + title + "\r\nTEL:+1 555-0101\r\nEND:VCARD\r\n";
    }

    @Test
    public void aCardShareAndAJobChangeFillTheMessageCentreAndOpenTheirLists() throws Exception {
        api.uploadFileV1(false, "c1", vcf("Buyer"), CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_ADD, null, null, null, null);
        api.uploadFileV1(false, "c1", vcf("Sales Manager"), CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY, null, null, null, null);
        String changeId = api.getPersonalChangeInfoHistory("c1.vcf").get(0).change_id;
        long now = System.currentTimeMillis() / 1000;
        AccountServer.Account me = AccountServer.get().account("email", ann);
        // A share naming a file outside the card folder is dropped.
        for (String file : new String[]{"../../escape.vcf", "c1.vcf"}) {
            AccountServer.get().post(me, new JSONObject().put("Type", 17).put("FileName", file)
                    .put("Shared_From_Name", "Bob").put("time", now));
        }
        AccountServer.get().post(me, new JSONObject().put("Type", 49).put("Card", "c1.vcf").put("Card_name", "Ann Lee")
                .put("Company", "Acme").put("Ori_position", "Buyer").put("Cur_position", "Sales Manager")
                .put("Change_id", changeId).put("Effect_time", now).put("time", now));
        ServiceController<MessageService> poll = Robolectric.buildService(MessageService.class,
                new Intent("com.pelrofen.camcard.QUERY_MSG")).create().startCommand(0, 1);
        for (int i = 0; i < 200 && MessageUtil.getMessageNumByType(app, "9") < 1; i++) {
            Thread.sleep(50);
        }
        poll.destroy();
        assertEquals(1, MessageUtil.getMessageNumByType(app, "6"));
        assertTrue(FileUtil.readFileString(Const.DIR_VCF + "c1.vcf").contains("Sales Manager"));

        Activity centre = Robolectric.buildActivity(CCNotificationFragment.Activity.class).setup().get();
        ListView list = centre.findViewById(R.id.notification_listView);
        assertEquals("[6, 9]", rows(list, 2).toString());
        TextView share = list.getAdapter().getView(0, null, list).findViewById(R.id.notification_item_content);
        assertEquals(app.getString(R.string.c_corp_card_share_content, "Bob", "Ann Lee"), share.getText().toString());
        assertEquals(CorpCardShareListActivity.class.getName(), click(centre, list, 0).getComponent().getClassName());
        assertEquals(PersonChangeListActivity.class.getName(), click(centre, list, 1).getComponent().getClassName());
    }

    private static void call(String phone) throws InterruptedException {
        ServiceController<CallStateForegroundService> service = Robolectric.buildService(CallStateForegroundService.class,
                new Intent().putExtra("phone", phone)).create().startCommand(0, 1);
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        idle(300);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle(30);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(30);
        service.destroy();
    }

    @Test
    public void lookUpsThatFailedDuringCallsAreRetriedByTheWorkerAndStored() throws Exception {
        listener = app;
        logIn(ann, "secret7");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The phone is online (a validated network, as the worker's constraint asks); WorkManager
        // starts as its initializer does in the merged manifest.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WorkManager.initialize(app, new Configuration.Builder().build());
        CallerCardStub.get().addCard(AccountServer.get().account("email", ann).corpId, "c1", vcf("Buyer"));
        InComingCallDao dao = InComingCallDatabase.getInstance(app).getInComingCallDao();
        // Two calls while the servers are down: neither caller is found during the call.
        StubServer.get().down();
        call("15550101");
        call("5550199");
        assertNull(dao.getValidInComingCall("15550101"));
        assertEquals(2, dao.getInvalidCallList().size());
        StubServer.get().up();
        for (int i = 0; i < 100 && dao.getValidInComingCall("15550101") == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("Ann Lee", dao.getValidInComingCall("15550101").getName());
        // The unknown number is settled as not found, not retried again.
        for (int i = 0; i < 100 && !dao.getInvalidCallList().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(dao.getInvalidCallList().isEmpty());
        assertNull(dao.getValidInComingCall("5550199"));
    }
}

