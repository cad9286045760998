/*
 * Checks the company search screen's three filter pickers against the bundled asset data. Each
 * filter bar tap adds a picker fragment whose list loads asynchronously; open taps the bar and
 * waits for that list. The test then checks counts and entries of the two-level region and
 * industry pickers and the single-choice capital picker. Afterwards it reads the asset files
 * directly through IndustryLoader and RegionLoader. The second test holds the picker's load in a
 * paused executor, destroys the screen, and only then lets the load finish, so a result arriving
 * after destroy is exercised.
 */
package com.pelrofen.camcard.enterprise.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.SearchCompanyActivity;

import app.util.IndustryLoader;
import app.util.RegionLoader;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The company search's filter pickers list what the bundled assets hold (qxb_region, qxb_industry, company_capital_cn);
 * the industry and location lists read as the loaders read them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class PickerAssetsTest {

    /** Taps a filter bar of the screen and waits until the picker it adds has loaded its list. */
    private static ListView open(SearchCompanyActivity screen, int bar, int list) throws InterruptedException {
        // Idling after the tap lets the fragment transaction commit so the picker's view exists.
        screen.findViewById(bar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> added = screen.getSupportFragmentManager().getFragments();
        // Relies on the picker just added being last in getFragments.
        ListView view = added.get(added.size() - 1).getView().findViewById(list);
        // Polls up to 100 times, sleeping 50 ms and also advancing the looper clock 50 ms so
        // delayed posts run; the view is returned even if still empty, leaving the count assertion
        // to fail.
        for (int i = 0; i < 100 && view.getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return view;
    }

    @Test
    public void theFilterPickersListTheBundledEntries() throws Exception {
        SearchCompanyActivity screen = Robolectric.buildActivity(SearchCompanyActivity.class).setup().get();

        ListView regions = open(screen, R.id.ll_address_chooser, R.id.lv_province);
        assertEquals(3, regions.getCount());
        assertEquals("直辖市", regions.getItemAtPosition(0).toString());
        assertEquals("广东", regions.getItemAtPosition(1).toString());
        // The first group is opened at once: the municipalities.
        ListView cities = ((View) regions.getParent()).findViewById(R.id.lv_city);
        assertEquals(4, cities.getCount());
        assertEquals("上海", cities.getItemAtPosition(1).toString());

        // The industry picker reuses the lv_province and lv_city ids for its two levels.
        ListView industries = open(screen, R.id.ll_industry_chooser, R.id.lv_province);
        assertEquals(4, industries.getCount());
        assertEquals("信息技术", industries.getItemAtPosition(0).toString());
        assertEquals("软件和信息技术服务业",
                ((ListView) ((View) industries.getParent()).findViewById(R.id.lv_city)).getItemAtPosition(0).toString());

        // The capital picker is a single one-level list.
        ListView capitals = open(screen, R.id.ll_capital_chooser, R.id.lv_singlechoose);
        assertEquals(5, capitals.getCount());
        assertEquals("100万-500万", capitals.getItemAtPosition(2).toString());

        // industry.json, industryname.json and locations.json, as IndustryLoader and RegionLoader read them.
        assertEquals(4, IndustryLoader.loadIndustryFromLocal(screen).getIndustryList().length);
        assertEquals("All", IndustryLoader.loadIndustryNameFromLocal(screen).en_us);
        // parseCode returns the names along the code's path, province first then city.
        assertArrayEquals(new String[]{"广东", "深圳"}, RegionLoader.getInstance(screen).parseCode(302));
    }

    /** Leaving the company search while the location picker is still loading its list. */
    @Test
    public void leavingTheSearchWhileAPickerLoadsIsNoCrash() throws Exception {
        // Queued AsyncTask work waits in this executor until runAll, so the location list is still
        // loading when the screen is destroyed.
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        ActivityController<SearchCompanyActivity> screen = Robolectric.buildActivity(SearchCompanyActivity.class).setup();
        screen.get().findViewById(R.id.ll_address_chooser).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop().destroy();
        // The load runs only now and the idle delivers its result to a destroyed screen; the test
        // has no assertion and passes as long as nothing throws.
        loads.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
