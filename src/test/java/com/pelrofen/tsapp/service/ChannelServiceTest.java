/*
 * Starts ChannelService from the intent the application itself asks for, with the socket server
 * stopped. It then checks that the channel reports offline and that a log written in that state is
 * stored in DBCache. Once the server starts, the test expects the retry to connect, the stored log
 * to be sent and the cache to empty, and a message pushed by the server to reach the channel's
 * handler. Each await is given a supplier that returns null until its condition holds.
 */
package com.pelrofen.tsapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.pelrofen.camcard.enterprise.Polling.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.issocket.ISSocketAndroid;
import com.pelrofen.logagent.DBCache;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.tianshu.UserInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import stubs.server.AccountServer;
import stubs.server.StubServer;
import stubs.socket.StubSocketServer;

/** The push channel (TraceMsg) of ChannelService, over the socket server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ChannelServiceTest {

    /** The connection statuses ChannelService broadcasts, in order. */
    private final List<Object> statuses = new CopyOnWriteArrayList<>();

    /**
     * Returns null while no status has been broadcast. The copy-on-write list lets this read
     * happen while the receiver adds entries.
     */
    private Object lastStatus() {
        return statuses.isEmpty() ? null : statuses.get(statuses.size() - 1);
    }

    /**
     * Server down: the channel goes offline and a log is kept on disk; server up: the retry
     * connects, the kept log is sent, and a pushed message reaches the channel's handler.
     */
    @Test
    public void theChannelKeepsLogsWhileDownThenConnectsSendsThemAndHearsPushes() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        AccountServer.get().addHost("trace-msg.example", "127.0.0.1");
        StubSocketServer server = StubSocketServer.get();
        System.setProperty(ISSocketAndroid.PORT_PROPERTY, String.valueOf(server.port()));
        // The server is stopped before the service starts, so the first connection attempt fails
        // and the channel reports offline.
        server.stop();

        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getSerializableExtra(ChannelService.BROADCAST_EXTRA_DATA));
            }
        }, new IntentFilter(ChannelService.BROADCAST_ACTION), Context.RECEIVER_NOT_EXPORTED);
        Intent start = null;
        // Drains every service start the application requested and keeps the last one aimed at
        // ChannelService.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (ChannelService.class.getName().equals(i.getComponent().getClassName())) {
                start = i;
            }
        }
        assertNotNull("the app's start asks for the channel", start);
        // The service is built from that very intent, so it starts with whatever extras the
        // application put in it.
        Robolectric.buildService(ChannelService.class, start).create().startCommand(0, 1);

        assertEquals(ChannelService.CONNECT_STATUS_OFFLINE, await(this::lastStatus));
        assertFalse(ChannelService.isChannelConnected("TraceMsg"));
        LogAgent.action("ChannelTest", "sent_while_down", null);
        DBCache cache = new DBCache(app);
        // The log is written while the channel is offline, so it must show up in the on-disk
        // cache, read here 50 entries at a time.
        assertNotNull("kept on disk", await(() -> cache.loadFromCache(50).stream()
                .filter(l -> l.logData.toString().contains("sent_while_down")).findFirst().orElse(null)));

        server.start();
        assertNotNull("sent once connected", await(() -> server.received.stream()
                .filter(m -> m.toString().contains("sent_while_down")).findFirst().orElse(null)));
        assertEquals(ChannelService.CONNECT_STATUS_OK, lastStatus());
        assertTrue(ChannelService.isChannelConnected("TraceMsg"));
        // An empty cache after connecting shows that the stored log was removed once it was sent.
        assertNotNull(await(() -> cache.loadFromCache(50).isEmpty() ? true : null));

        assertEquals(1, server.push(new JSONObject().put("type", "notice")));
        // The handler is detected through the message it logs under the tag "Util", which
        // ShadowLog captures.
        assertNotNull("the push reaches the channel's handler", await(() -> ShadowLog.getLogsForTag("Util").stream()
                .filter(l -> l.msg.equals("TraceMessagePolicy: receiveMessage")).findFirst().orElse(null)));
    }
}
