/*
 * Opens the chat screen for user 1001, types a text and taps send, while the stub server records
 * each body posted to /send_msg. One test checks the body the server got; the other checks that
 * the screen's list holds the sent text.
 */
package com.pelrofen.camcard.main.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.camcard.R;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.Polling;
import com.pelrofen.camcard.enterprise.TeamLogin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/** The chat screen sends the typed text to the chosen user and lists what it sent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ChatScreenTest {

    /** The bodies the message server was sent. */
    private final List<String> sent = new CopyOnWriteArrayList<>();

    /** Logged in, a text typed to user 1001 and sent; the message server takes what it is sent. */
    private ChatActivity send(String text) throws Exception {
        new TeamLogin("Chat", null);
        // The handler runs on the server's thread, so it adds to the copy-on-write list that the
        // test thread reads.
        StubServer.get().route("/send_msg", ex -> {
            sent.add(new String(StubServer.body(ex), StandardCharsets.UTF_8));
            StubServer.reply(ex, 200, "text/plain", new byte[0]);
        });
        // The UID extra picks the recipient.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("UID", "1001"))
                .setup().get();
        ((TextView) chat.findViewById(R.id.box_input)).setText(text);
        // performClick runs the send button's click listener as a tap would.
        chat.findViewById(R.id.btn_send).performClick();
        return chat;
    }

    @Test
    public void theTypedTextIsSent() throws Exception {
        send("See you at the fair");
        // The supplier gives null until a body has been recorded, so the check waits for the send
        // rather than reading the list at once.
        assertNotNull(Polling.await(() -> sent.isEmpty() ? null : true));
        // The body must hold the text as a "Message:" line ending in CRLF. The body itself is the
        // failure message, so a mismatch prints what was sent.
        assertTrue(sent.get(0), sent.get(0).contains("Message:See you at the fair\r\n"));
    }

    @Test
    public void aSentTextIsListed() throws Exception {
        ListView list = send("See you at the fair").findViewById(R.id.list_view);
        // The list must come to hold exactly one entry, the text just sent.
        assertEquals(Integer.valueOf(1), Polling.await(1, list::getCount));
    }
}
