/*
 * Checks under Robolectric that MessageService, started with the QUERY_MSG action, fetches
 * messages posted to AccountServer for the signed-in owner and stores them for the message centre.
 * The setup creates a team and signs the phone in as its owner. The test records a job change on
 * the team server through CCSAPI uploads, then posts two card shares and a job-change message. It
 * waits for the stored counts, then opens the centre and checks the order, text and target screen
 * of its rows.
 */
package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.camcard.enterprise.fragments.CCNotificationFragment;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.tsapp.message.MessageService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import app.files.MessageUtil;
import stubs.server.AccountServer;

/** Messages of two kinds polled from /jmsg fill the message centre's lists, and each row opens its list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MessageCentreJobTest {
    /**
     * Set in annsCompany before each test: the application, the team owner's API client and the
     * owner's email, by which AccountServer finds the account.
     */
    private MainApplication app;
    private CCSAPI api;
    private String ann;

    /** Ann opens a company and signs in on the phone. */
    @Before
    public void annsCompany() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        TeamLogin team = new TeamLogin("Ann", null);
        api = team.api;
        ann = team.owner.email;
        TeamLogin.storeAccount(String.valueOf(team.owner.uid), ann, TeamLogin.PASSWORD);
    }

    /**
     * Builds a vCard 3.0 with CRLF line ends in which only the title varies, so two uploads of it
     * differ in one field.
     */
    private static String vcf(String title) {
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nORG:Acme\r\nTITLE:" + title + "\r\nTEL:+1 555-0101\r\nEND:VCARD\r\n";
    }

    private static Intent click(Activity activity, ListView list, int position) {
        // The row view comes from the adapter, so no laid-out child is needed, and the position
        // doubles as the id. Returns the intent the click started, taken off the shadow's queue so
        // the next click returns its own.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aCardShareAndAJobChangeFillTheMessageCentreAndOpenTheirLists() throws Exception {
        // An add and then a modify with a new title make the team server record one change for
        // c1.vcf, whose id the job-change message below carries.
        api.uploadFileV1(false, "c1", vcf("Buyer"), CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_ADD, null, null, null, null);
        api.uploadFileV1(false, "c1", vcf("Sales Manager"), CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY, null, null, null, null);
        String changeId = api.getPersonalChangeInfoHistory("c1.vcf").get(0).change_id;
        // Message times are in seconds.
        long now = System.currentTimeMillis() / 1000;
        AccountServer.Account me = AccountServer.get().account("email", ann);
        // A share naming a file outside the card folder is dropped.
        for (String file : new String[]{"../../escape.vcf", "c1.vcf"}) {
            AccountServer.get().post(me, new JSONObject().put("Type", 17).put("FileName", file)
                    .put("Shared_From_Name", "Bob").put("time", now));
        }
        AccountServer.get().post(me, new JSONObject().put("Type", 49).put("Card", "c1.vcf").put("Card_name", "Ann Lee")
                .put("Company", "Acme").put("Ori_position", "Buyer").put("Cur_position", "Sales Manager")
                .put("Change_id", changeId).put("Effect_time", now).put("time", now));
        // startCommand(0, 1) delivers the intent with no flags and start id 1, beginning one poll.
        ServiceController<MessageService> poll = Robolectric.buildService(MessageService.class,
                new Intent("com.pelrofen.camcard.QUERY_MSG")).create().startCommand(0, 1);
        // Waits up to 200 rounds of 50 ms for the job change, the last message posted, to be
        // stored as type "9"; the service is destroyed afterwards.
        for (int i = 0; i < 200 && MessageUtil.getMessageNumByType(app, "9") < 1; i++) {
            Thread.sleep(50);
        }
        poll.destroy();
        // Two shares were posted but only one is stored, which shows that the one with the path
        // outside the card folder was dropped.
        assertEquals(1, MessageUtil.getMessageNumByType(app, "6"));
        // Handling the job change has also rewritten the card file under Const.DIR_VCF with the
        // new title.
        assertTrue(FileUtil.readFileString(Const.DIR_VCF + "c1.vcf").contains("Sales Manager"));

        Activity centre = Robolectric.buildActivity(CCNotificationFragment.Activity.class).setup().get();
        ListView list = centre.findViewById(R.id.notification_listView);
        // The adapter is set and filled only after the screen loads; each round sleeps 50 ms and
        // runs the main looper, for up to 100 rounds.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each row holds a message type: "6" for shares comes before "9" for job changes.
        assertEquals("6", list.getAdapter().getItem(0));
        assertEquals("9", list.getAdapter().getItem(1));
        TextView share = list.getAdapter().getView(0, null, list).findViewById(R.id.notification_item_content);
        assertEquals(app.getString(R.string.c_corp_card_share_content, "Bob", "Ann Lee"), share.getText().toString());
        assertEquals(CorpCardShareListActivity.class.getName(), click(centre, list, 0).getComponent().getClassName());
        assertEquals(PersonChangeListActivity.class.getName(), click(centre, list, 1).getComponent().getClassName());
    }
}
