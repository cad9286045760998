/*
 * Checks the older share link that carries only a user id. A first login uploads a card and a
 * second login becomes current. The link built from the first uid must show that card, and saving
 * it must send an exchange request into the first account's server message box. The test then logs
 * in as the card's owner and acknowledges the exchange with CytaTiaUtil.ackExchangeCard. It checks
 * that the ack reaches the second account's messages with the owner's uid and the given vcf id.
 * owner and viewer are the AccountServer records looked up by token right after each login, and
 * the test reads their message lists directly.
 */
package com.pelrofen.camcard.enterprise.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.pelrofen.camcard.UrlConfig;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.camcard.qrexchange.ExchangeResultActivity;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.tianshu.TianShuAPI;

import app.cytatia.CytaTiaUtil;
import network.TianShuAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.AccountServer;

/** An old share link (user id, no profile key) shows that user's card; saving it asks for an exchange, whose ack reaches us. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ExchangeShareLinkTest {

    /**
     * Same polling as elsewhere: up to 400 checks 50 ms apart with the main looper drained in
     * between, returning without error on timeout.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anOldShareLinkShowsTheCardAndTheAcceptedExchangeIsAcknowledgedToTheRequester() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        new TeamLogin("Owner", null).current();
        MainApplication.getCCSApi().uploadFileV1(true, null, "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Kim;Dae;;;\r\nFN:Dae Kim\r\n"
                + "ORG:Hana\r\nEND:VCARD\r\n", CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_ADD, null, null, null, null);
        String uid = app.getCurrentAccount().getUid();
        // The server account must be looked up while the first login's token is current; after the
        // next login, getToken names the viewer.
        AccountServer.Account owner = AccountServer.get().accountOf(TianShuAPI.getToken());
        app.updateCurrentAccountState(app.getCurrentAccountId(), 0);
        new TeamLogin("Owner", null).current();
        AccountServer.Account viewer = AccountServer.get().accountOf(TianShuAPI.getToken());

        // The link is the share prefix plus uid and "_x&l=en" with no profilekey, so the screen
        // has to find the card by user id alone.
        ExchangeResultActivity result = Robolectric.buildActivity(ExchangeResultActivity.class, new Intent().putExtra(
                ExchangeResultActivity.EXTRA_VCARD, UrlConfig.getQRShareUrlStart() + uid + "_x&l=en")).setup().get();
        TextView name = result.findViewById(R.id.label_name);
        waitFor(() -> "Dae Kim".contentEquals(name.getText()));
        assertEquals("Hana", ((TextView) result.findViewById(R.id.label_company)).getText().toString());
        result.findViewById(R.id.btn_save).performClick();
        // The request is sent in the background; its arrival as the owner's first message is the
        // signal to go on.
        waitFor(() -> !owner.messages.isEmpty());
        JSONObject request = owner.messages.get(0);
        // From_userid carries the viewer's numeric uid as a string.
        assertEquals(String.valueOf(viewer.uid), request.getString("From_userid"));

        // The card's owner accepts on their device: the ack reaches the requester as a message to reack.
        TianShuAPI.setAdapter(new TianShuAdapter("test"), "1.1", null, 1);
        // From here on the API calls go out as the owner, which ackExchangeCard needs to answer
        // the request.
        TeamLogin.logIn(owner.email, TeamLogin.PASSWORD);
        // Answers with the request's own Exchange_token and vcf id "c1"; a true result is required
        // before the viewer's box is read.
        assertTrue(CytaTiaUtil.ackExchangeCard(request.getString("Exchange_token"), "c1", 1));
        // The ack is the viewer's newest message, so it is read from the end of the list.
        JSONObject ack = viewer.messages.get(viewer.messages.size() - 1);
        assertEquals(2, ack.getInt("Msg_type"));
        assertEquals(uid, ack.getString("From_userid"));
        assertEquals("c1", ack.getString("Vcf_id"));
    }
}
