package com.pelrofen.camcard.enterprise.fragments.colleague;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.ColleagueFragment;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.ColleagueListInfo;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UserInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import network.TianShuAdapter;
import stubs.server.AccountServer;
import stubs.server.StubServer;
import stubs.server.TeamServerStub;

/** The mine tab's colleague list, filled from the team server stand-in, opens a colleague's detail. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ColleagueJobsTest {
    private CCSAPI api;
    private String bobId;

    private void logIn(String email, String password) throws Exception {
        String uid = TianShuAPI.getAccountAPI().queryUser("email", email);
        TianShuAPI.login2(email, password, "Android-test", "device-1", "test", "email", uid, -1, "pid", false, "vendor");
    }

    /** Ann opens a company; Bob, a colleague in it, signs in once so the team server knows him. */
    @Before
    public void companyOfTwo() throws Exception {
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        TeamServerStub.get();
        TianShuAPI.setAdapter(new TianShuAdapter("test"), "1.1", null, 1);
        File dir = Files.createTempDirectory("colleagues").toFile();
        api = new CCSAPI(1, dir + "/img/", dir + "/vcf/", dir + "/note/", "test");
        api.setAccountAPI(TianShuAPI.getAccountAPI());
        String ann = "ann" + System.nanoTime() + "@corp.example";
        String bob = "bob" + System.nanoTime() + "@corp.example";
        api.sendActivateEmail(ann, "Ann", "Corp", "secret7", "13800000000", 1, "en", "test", "vendor", 5);
        AccountServer.get().addAccount("email", bob, "secret8");
        AccountServer.Account b = AccountServer.get().account("email", bob);
        b.corpId = AccountServer.get().account("email", ann).corpId;
        b.firstName = "Bob";
        bobId = String.valueOf(b.uid);
        logIn(bob, "secret8");
        api.getAllColleagues();
        TianShuAPI.getAccountAPI().setAccountLogout();
        logIn(ann, "secret7");
        Field field = MainApplication.class.getDeclaredField("ccsApi");
        field.setAccessible(true);
        field.set(null, api);
    }

    @Test
    public void colleaguesAreListedAndOneOpensItsDetail() throws Exception {
        Activity activity = Robolectric.buildActivity(ColleagueFragment.Activity.class).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview_colleague_list)).getRefreshableView();
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        View bobRow = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ColleagueListInfo) {
                View row = adapter.getView(i, null, list);
                String name = ((TextView) row.findViewById(R.id.tv_colleague_item_name)).getText().toString();
                names.add(name);
                if (bobId.equals(((ColleagueListInfo) adapter.getItem(i)).user_id)) {
                    bobRow = row;
                }
            }
        }
        names.sort(null);
        assertEquals("[Ann, Bob]", names.toString());

        bobRow.findViewById(R.id.colleague_container).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ColleagueInfoFragment.Activity.class.getName(), detail.getComponent().getClassName());
        assertEquals(bobId, detail.getStringExtra("EXTRA_COLLEAGUE_ID"));
    }
}
