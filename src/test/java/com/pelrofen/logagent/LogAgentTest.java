/*
 * Starts LogAgent without a channel, so a page view is stored in DBCache. It then attaches a
 * ChannelSDK that points at StubSocketServer and expects the cached event to be uploaded and the
 * cache emptied. A new action after that goes out as its own message. The two received messages
 * are checked for api_type 2701, the user set by updateBaseInfo, and the page and action fields.
 */
package com.pelrofen.logagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelrofen.logagent.channel.ChannelSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.socket.StubSocketServer;

/** Events logged before a channel exists wait in the cache; the channel given to LogAgent uploads them, then each new one. */
@RunWith(RobolectricTestRunner.class)
public class LogAgentTest {

    /**
     * Polls every 25 ms, up to 400 times, which is about ten seconds. It then asserts once more,
     * so a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void queuedEventsAreUploadedOnceAChannelIsAttached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A second DBCache on the application is used only to read what LogAgent has cached.
        DBCache cache = new DBCache(app);
        // as BcrApplication starts it: no channel yet
        LogAgent.Init(app, null);
        LogAgent.updateBaseInfo("u1", "vendor1");
        LogAgent.pageView("Home");
        waitFor(() -> cache.loadFromCache(10).size() == 1);

        StubSocketServer server = StubSocketServer.get();
        LogAgent.UpdateSocketChannel(new ChannelSDK(app, server.address(), "device1", "CamCardEnterprise", "1.0"));
        // Waits until one message has arrived and the cache is empty, which shows the cached page
        // view was sent and then removed.
        waitFor(() -> server.received.size() == 1 && cache.loadFromCache(10).isEmpty());
        LogAgent.action("Home", "scan", null);
        // A count of 2 means the action was sent as a separate message and was not cached.
        waitFor(() -> server.received.size() == 2);

        JSONObject first = server.received.get(0);
        assertEquals("2701", first.getString("api_type"));
        JSONObject sent = first.getJSONObject("api_content");
        assertEquals("u1", sent.getString("ui"));
        assertEquals("Home", sent.getJSONArray("data").getJSONObject(0).getString("pi"));
        JSONObject second = server.received.get(1).getJSONObject("api_content").getJSONArray("data").getJSONObject(0);
        assertEquals("scan", second.getString("ai"));
        assertEquals(1, second.getJSONObject("d").getInt("is"));
        assertTrue(cache.loadFromCache(10).isEmpty());
    }
}
