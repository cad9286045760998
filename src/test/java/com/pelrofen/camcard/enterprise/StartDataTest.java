/*
 * Checks data the app loads from the account and team servers: the industry list cached after the
 * app starts, and a colleague's department and superior on the colleague detail screen. The
 * before-hook points the app at the stub servers with no login listener. Both tests poll for their
 * results, because the fetches run off the test thread.
 */
package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.pelrofen.camcard.enterprise.fragments.colleague.ColleagueInfoFragment;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.tianshu.connection.IndustryList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.AccountServer;

/** The data the app fetches at its start (the industry list) and a colleague's department and superior. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class StartDataTest {

    @Before
    public void servers() {
        // A null listener means no one is told about logins made through the newly installed
        // account API.
        TeamLogin.pointAtTheStandIns(null);
    }

    @Test
    public void theIndustryListStoredAfterTheStartComesFromTheServer() throws Exception {
        // A null parent makes IT a top-level industry. The next line adds IT01 as its child, with
        // a name given in each of several languages.
        AccountServer.get().addIndustry(null, "IT", "Information technology", "信息技术", "資訊科技");
        AccountServer.get().addIndustry("IT", "IT01", "Software", "软件", "軟體");
        IndustryList stored = null;
        // Polls the cache up to 300 times, every 100 ms, which is about 30 s. If the cache is
        // still empty after that, stored stays null and the next line throws.
        for (int i = 0; i < 300 && stored == null; i++) {
            Thread.sleep(100);
            stored = CCEUtils.getCacheIndustryList(RuntimeEnvironment.getApplication());
        }
        IndustryList.IndustryInfo it = (IndustryList.IndustryInfo) stored.getIndustryList()[0];
        assertEquals("IT", it.getIndustryCode());
        // The English names are expected here, with Software found as the first child of IT.
        assertEquals("Software", it.children[0].getIndustryString());
    }

    @Test
    public void aColleaguesDepartmentAndSuperiorShowOnHisDetail() throws Exception {
        TeamLogin team = new TeamLogin("Ann", "startdata");
        AccountServer.Account b = team.colleague("Bob");
        b.department = "Sales";
        // Bob's superior is the owner, so the detail screen should name the owner, Ann.
        b.superior = team.owner.uid;
        // These calls check that the server lists Bob under his department and under his superior
        // before the screen is opened.
        assertEquals(1, team.api.getDepartmentColleague(1).size());
        assertEquals(1, team.api.getColleagueSubordinate(b.superior).size());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ColleagueInfoFragment.Activity.class)
                .putExtra("EXTRA_VCF_ID", "u" + b.uid + ".vcf").putExtra("EXTRA_COLLEAGUE_ID", String.valueOf(b.uid));
        Activity detail = Robolectric.buildActivity(ColleagueInfoFragment.Activity.class, intent).setup().get();
        TextView depart = detail.findViewById(R.id.tv_colleague_info_depart);
        // Polls up to 100 times, every 50 ms, idling the main looper each time, until the
        // department text reads Sales.
        for (int i = 0; i < 100 && !"Sales".contentEquals(depart.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Sales", depart.getText().toString());
        assertEquals("Ann", ((TextView) detail.findViewById(R.id.tv_colleague_info_sup)).getText().toString());
    }
}
