/*
 * Drives the colleague screen under Robolectric against a team server that TeamLogin fills before
 * each test. The first test polls the main looper until the pull-to-refresh list holds at least
 * two entries. It then reads the name from each row whose item is a ColleagueListInfo and clicks
 * the row whose user_id matches the id captured in setup, checking the intent that click starts.
 * The second test recreates the activity and counts ColleagueFragment and ColleagueListFragment
 * instances across the activity's fragment manager and the colleague fragment's child manager.
 */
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

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.camcard.enterprise.fragments.ColleagueFragment;
import com.pelrofen.camcard.sales.api.ColleagueListInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The mine tab's colleague list, filled from the team server stand-in, opens a colleague's detail. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ColleagueJobsTest {
    /**
     * Id of the second colleague, held as a string so it compares directly with
     * ColleagueListInfo.user_id and the intent extra; companyOfTwo sets it again before each test.
     */
    private String bobId;

    /** Ann opens a company; Bob, a colleague in it, signs in once so the team server knows him. */
    @Before
    public void companyOfTwo() throws Exception {
        // String.valueOf turns the uid, whatever its type, into the string form that the list
        // items and the intent extra carry.
        bobId = String.valueOf(new TeamLogin("Ann", "colleagues").colleague("Bob").uid);
    }

    @Test
    public void colleaguesAreListedAndOneOpensItsDetail() throws Exception {
        Activity activity = Robolectric.buildActivity(ColleagueFragment.Activity.class).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview_colleague_list)).getRefreshableView();
        // The list loads in the background, so this polls up to 100 rounds of a 50 ms sleep plus a
        // main-looper idle, about five seconds, and stops as soon as the adapter reports two or
        // more items; a slower load leaves fewer rows and the name assertion fails.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        View bobRow = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter can hold items of other kinds, so only ColleagueListInfo items are
            // rendered and counted; each row is built fresh through getView with no recycled view.
            if (adapter.getItem(i) instanceof ColleagueListInfo) {
                View row = adapter.getView(i, null, list);
                String name = ((TextView) row.findViewById(R.id.tv_colleague_item_name)).getText().toString();
                names.add(name);
                if (bobId.equals(((ColleagueListInfo) adapter.getItem(i)).user_id)) {
                    bobRow = row;
                }
            }
        }
        // Sorting in natural order makes the check independent of the order in which the server
        // returns colleagues.
        names.sort(null);
        assertEquals("[Ann, Bob]", names.toString());

        // The click goes to the container view inside the matching row; if no row carried the
        // captured id, bobRow is still null here and the test fails with a NullPointerException.
        bobRow.findViewById(R.id.colleague_container).performClick();
        // The shadow activity records the started intent instead of launching the detail screen,
        // so the target class and extras can be read directly.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ColleagueInfoFragment.Activity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the colleague id as a string extra, which must equal the uid
        // captured in setup.
        assertEquals(bobId, detail.getStringExtra("EXTRA_COLLEAGUE_ID"));
    }

    /** The colleague screen made again (rotation, low memory) shows one colleague screen with one list, not a second on top. */
    @Test
    public void theColleagueScreenMadeAgainShowsOneList() throws Exception {
        ActivityController<ColleagueFragment.Activity> screen = Robolectric.buildActivity(ColleagueFragment.Activity.class).setup();
        // recreate destroys and rebuilds the activity as a configuration change does, so fragments
        // restored from saved state meet whatever the new activity adds during its own creation.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> shown = new ArrayList<>();
        // The list fragment lives in the colleague fragment's child manager, so both levels are
        // gathered before counting.
        for (Fragment f : screen.get().getSupportFragmentManager().getFragments()) {
            shown.add(f);
            if (f instanceof ColleagueFragment) {
                shown.addAll(f.getChildFragmentManager().getFragments());
            }
        }
        // The gathered list's toString is the failure message, showing which fragments appeared
        // twice.
        assertEquals(shown.toString(), 1, shown.stream().filter(f -> f instanceof ColleagueFragment).count());
        assertEquals(shown.toString(), 1, shown.stream().filter(f -> f instanceof ColleagueListFragment).count());
    }
}
