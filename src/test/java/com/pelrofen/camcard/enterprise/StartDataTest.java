package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.pelrofen.camcard.enterprise.fragments.colleague.ColleagueInfoFragment;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UserInfo;
import com.pelrofen.tianshu.connection.IndustryList;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import network.TianShuAdapter;
import stubs.server.AccountServer;
import stubs.server.StubServer;
import stubs.server.TeamServerStub;

/** The data the app fetches at its start (the industry list) and a colleague's department and superior. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class StartDataTest {
    private CCSAPI api;

    private void logIn(String email, String password) throws Exception {
        String uid = TianShuAPI.getAccountAPI().queryUser("email", email);
        TianShuAPI.login2(email, password, "Android-test", "device-1", "test", "email", uid, -1, "pid", false, "vendor");
    }

    @Before
    public void servers() throws Exception {
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        TeamServerStub.get();
        TianShuAPI.setAdapter(new TianShuAdapter("test"), "1.1", null, 1);
        File dir = Files.createTempDirectory("startdata").toFile();
        api = new CCSAPI(1, dir + "/img/", dir + "/vcf/", dir + "/note/", "test");
        api.setAccountAPI(TianShuAPI.getAccountAPI());
    }

    @Test
    public void theIndustryListStoredAfterTheStartComesFromTheServer() throws Exception {
        AccountServer.get().addIndustry(null, "IT", "Information technology", "信息技术", "資訊科技");
        AccountServer.get().addIndustry("IT", "IT01", "Software", "软件", "軟體");
        IndustryList stored = null;
        for (int i = 0; i < 300 && stored == null; i++) {
            Thread.sleep(100);
            stored = CCEUtils.getCacheIndustryList(RuntimeEnvironment.getApplication());
        }
        IndustryList.IndustryInfo it = (IndustryList.IndustryInfo) stored.getIndustryList()[0];
        assertEquals("IT", it.getIndustryCode());
        assertEquals("Software", it.children[0].getIndustryString());
    }

    @Test
    public void aColleaguesDepartmentAndSuperiorShowOnHisDetail() throws Exception {
        String ann = "ann" + System.nanoTime() + "@corp.example";
        String bob = "bob" + System.nanoTime() + "@corp.example";
        api.sendActivateEmail(ann, "Ann", "Corp", "secret7", "13800000000", 1, "en", "test", "vendor", 5);
        AccountServer.get().addAccount("email", bob, "secret8");
        AccountServer.Account b = AccountServer.get().account("email", bob);
        b.corpId = AccountServer.get().account("email", ann).corpId;
        b.firstName = "Bob";
        b.department = "Sales";
        b.superior = AccountServer.get().account("email", ann).uid;
        logIn(bob, "secret8");
        api.getAllColleagues();
        TianShuAPI.getAccountAPI().setAccountLogout();
        logIn(ann, "secret7");
        Field field = MainApplication.class.getDeclaredField("ccsApi");
        field.setAccessible(true);
        field.set(null, api);
        assertEquals(1, api.getDepartmentColleague(1).size());
        assertEquals(1, api.getColleagueSubordinate(b.superior).size());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ColleagueInfoFragment.Activity.class)
                .putExtra("EXTRA_VCF_ID", "u" + b.uid + ".vcf").putExtra("EXTRA_COLLEAGUE_ID", String.valueOf(b.uid));
        Activity detail = Robolectric.buildActivity(ColleagueInfoFragment.Activity.class, intent).setup().get();
        TextView depart = detail.findViewById(R.id.tv_colleague_info_depart);
        for (int i = 0; i < 100 && !"Sales".contentEquals(depart.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Sales", depart.getText().toString());
        assertEquals("Ann", ((TextView) detail.findViewById(R.id.tv_colleague_info_sup)).getText().toString());
    }
}
