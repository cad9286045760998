/*
 * Runs the company search screen under Robolectric against the registry server in stubs.server.
 * Companies are added to CompanySearchServer, the server property is pointed at StubServer's URL,
 * and the screen is built with a query or given one through its search view. Each search is
 * awaited through idle, which sleeps and advances the main looper until the progress bar is no
 * longer visible. Only then are the result count text, the list rows and the empty view checked.
 */
package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.tianshu.UserInfo;
import com.pelrofen.tianshu.enterpriseinfo.SimpleCompanyInfo;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.CompanySearchServer;
import stubs.server.StubServer;

/** The company registry search that a client's company opens, against the registry stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class CompanySearchJobTest {

    /**
     * Each round sleeps 50 ms of real time, letting work on other threads go on, then advances the
     * paused main looper 50 ms so posted tasks such as the bar's hiding can run. It stops after at
     * most 100 rounds, about 5 s, and returns as soon as the bar is not visible.
     */
    private static void idle(SearchCompanyActivity screen) throws InterruptedException {
        // The bar hides 100 ms after the answer is shown.
        for (int i = 0; i < 100 && screen.progressBar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void aCompanyIsSearchedByName() throws Exception {
        // Set before the screen is built, so the app's requests go to StubServer's URL.
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        CompanySearchServer registry = CompanySearchServer.get();
        // Two of the three names contain the query word given below, written in another case, so
        // the search is expected to match regardless of case and to find exactly two.
        registry.add("e1", "Acme Robotics Ltd", "Ann Lee", "2012-03-01", "SH", "Machinery", 500);
        registry.add("e2", "Acme Foods Co", "Bob Wu", "2018-07-15", "BJ", "Food", 100);
        registry.add("e3", "Northwind Trading", "Cai Yu", "2005-01-20", "SH", "Trade", 50);

        // A client's company row opens the search with that company (CCEUtils.goToOneCompany).
        SearchCompanyActivity screen = Robolectric.buildActivity(SearchCompanyActivity.class,
                new Intent().putExtra("EXTAR_JUMP_FROM_CV_PARAMS", "acme")).setup().get();
        idle(screen);
        ListView results = screen.findViewById(R.id.lv_search_result);
        assertEquals(screen.getString(R.string.cc650_search_num_text, 2), screen.resultCountView.getText().toString());
        assertEquals(3, results.getCount()); // the count header and two companies
        // Position 0 is the count header, so the first company is at 1, in the order the registry
        // got them.
        SimpleCompanyInfo first = (SimpleCompanyInfo) results.getItemAtPosition(1);
        assertEquals("Acme Robotics Ltd", first.name);
        assertEquals("Ann Lee", first.oper_name);
        assertEquals("Acme Foods Co", ((SimpleCompanyInfo) results.getItemAtPosition(2)).name);

        // A name no company has: the empty view.
        screen.searchView.setQuery("Zephyr Airways", true);
        idle(screen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_list_emptyview).getVisibility());
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(screen.getString(R.string.cc650_search_num_text, 0), ((TextView) screen.resultCountView).getText().toString());
    }

    /** Suggestions that arrive once a search has started leave its results on screen. */
    @Test
    public void lateSuggestionsLeaveTheSearchResults() throws Exception {
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        CompanySearchServer.get().add("e4", "Zenith Optics", "Dan Ho", "2010-05-05", "SH", "Optics", 80);
        SearchCompanyActivity screen = Robolectric.buildActivity(SearchCompanyActivity.class).setup().get();
        screen.searchView.setQuery("zenith", false);
        // Typing without submitting queues message 1001 on uiHandler. This waits up to 200 rounds
        // of 25 ms for it without running the looper, so the suggestions are still pending when
        // the search is submitted and reach the screen only after it, inside idle.
        for (int i = 0; i < 200 && !screen.uiHandler.hasMessages(1001); i++) {
            Thread.sleep(25);
        }
        screen.searchView.setQuery("zenith", true);
        idle(screen);
        ListView results = screen.findViewById(R.id.lv_search_result);
        assertEquals(View.VISIBLE, screen.resultLayout.getVisibility());
        assertEquals("Zenith Optics", ((SimpleCompanyInfo) results.getItemAtPosition(1)).name);
    }
}
