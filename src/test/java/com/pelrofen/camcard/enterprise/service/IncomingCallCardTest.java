/*
 * Tests the incoming-call caller lookup in three stages. TianShuAPI asks the server for a card by
 * phone number, the answer is stored through InComingCallDao, and IncomingCallOverlay adds a
 * window showing the caller's name. Setup registers company 9301 with an owner and gives
 * CallerCardStub two vCards with differently written numbers. The tests look those numbers up in
 * other formats and expect matches. An unknown number gets an error code, and its stored row is
 * not returned as valid.
 */
package com.pelrofen.camcard.enterprise.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;


import com.pelrofen.camcard.data.InComingCallBean;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.camcard.enterprise.views.IncomingCallOverlay;
import com.pelrofen.database.InComingCallDatabase;
import com.pelrofen.database.dao.InComingCallDao;
import com.pelrofen.database.entity.InComingCall;
import com.pelrofen.tianshu.TianShuAPI;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.view.WindowManager;

import stubs.server.CallerCardStub;
import stubs.server.StubServer;

/** The caller lookup of an incoming call: the company's cards answer by number, the row is stored and the overlay shows it. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallCardTest {
    /**
     * Company id shared by the setup and every lookup; the lookup receives it as a string.
     */
    private static final int CORP = 9301;

    @Before
    public void companyWithTwoCards() throws Exception {
        TeamLogin.member(CORP, "Owner");
        String[][] cards = {{"c1", "Ann Lee", "+1 555-0101"}, {"c2", "Bob Ray", "555 0102"}};
        for (String[] c : cards) {
            // Each card is a minimal vCard 3.0 with CRLF line ends, company Acme, title Buyer and
            // one cell number.
            CallerCardStub.get().addCard(CORP, c[0], "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + c[1]
                    + "\r\nORG:Acme\r\nTITLE:Buyer\r\nTEL;TYPE=CELL:" + c[2] + "\r\nEND:VCARD\r\n");
        }
    }

    private InComingCallBean lookUp(String phone) throws Exception {
        // After the server URL come the company id, "1", the phone and "en"; only the phone
        // differs between calls.
        return TianShuAPI.getCardInfoByPhone(StubServer.get().url(), String.valueOf(CORP), "1", phone, "en");
    }

    @Test
    public void aKnownCallerIsFoundStoredAndShownOverTheCall() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        InComingCallBean bean = lookUp("15550101");
        // errno 0 marks a found caller.
        assertEquals(0, bean.errno);
        assertEquals("Ann Lee", bean.data.name);
        // "555-0102" is expected to match the card stored as "555 0102".
        assertEquals("Bob Ray", lookUp("555-0102").data.name);

        InComingCallDao dao = InComingCallDatabase.getInstance(context).getInComingCallDao();
        // A row stored with 1 as its last argument comes back from getValidInComingCall; the other
        // test stores 3 and gets null.
        InComingCall call = new InComingCall("15550101", bean.data.name, bean.data.company, bean.data.title,
                bean.data.photo_url, 1);
        dao.insertOrUpdate(call);
        assertEquals("Acme", dao.getValidInComingCall("15550101").getCompany());

        IncomingCallOverlay overlay = new IncomingCallOverlay(context);
        overlay.show("15550101", call);
        // Reads the overlay's window from the shadow window manager; the first added view holds
        // tv_name.
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) Shadows.shadowOf((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        assertEquals("Ann Lee", ((TextView) windows.getViews().get(0).findViewById(R.id.tv_name)).getText().toString());
        overlay.dismiss();
        // dismiss has to both clear the showing flag and remove the window.
        assertFalse(overlay.isShowing());
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void anUnknownNumberIsNotFoundAndLeavesNoValidRow() throws Exception {
        // 2100 is the errno returned for a number that has no card.
        assertEquals(2100, lookUp("5550199").errno);
        assertNull(lookUp("5550199").data);
        InComingCallDao dao = InComingCallDatabase.getInstance(RuntimeEnvironment.getApplication()).getInComingCallDao();
        dao.insertOrUpdate(new InComingCall("5550199", "", "", "", "", 3));
        assertNull(dao.getValidInComingCall("5550199"));
    }
}
