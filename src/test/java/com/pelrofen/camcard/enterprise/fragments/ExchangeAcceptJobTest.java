/*
 * Runs the exchange-accept flow end to end under Robolectric. A first login uploads a vCard and
 * gets its profile key and uid, then a second TeamLogin becomes the device's account. The test
 * first checks that a share link with an unknown key brings up the "card can't be had" dialog. It
 * then plants an exchange-request message pointing at the first card, opens it from the message
 * list, saves the shown card, runs the sync service the save started, and reads the client list
 * back through the API. Each step uses the accounts, keys and screens made by the one before it,
 * so the order cannot change.
 */
package com.pelrofen.camcard.enterprise.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.UrlConfig;
import com.pelrofen.camcard.cytatia.activitys.CytaTiaListActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.camcard.enterprise.sync.CorpSyncService;
import com.pelrofen.camcard.qrexchange.ExchangeResultActivity;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.PeopleInfo;
import com.pelrofen.tianshu.message.MsgChannelMsg;
import com.pelrofen.tianshu.message.data.RequestExchangeMessage;

import java.util.ArrayList;
import java.util.List;

import app.files.MessageUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** A received exchange request accepted: the other account's card, fetched by its profile key, becomes a client. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ExchangeAcceptJobTest {

    /**
     * Polls the condition up to 400 times, sleeping 50 ms and draining the main looper between
     * checks, so it gives up silently after about 20 seconds; the assertion that follows each call
     * is what fails if the condition never became true.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Idling the main looper runs the callbacks that background work posted (list updates,
            // dialogs, label text), which the test thread would otherwise never see.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the names of the first 20 clients the current account can see, ordered by
     * create_time, as a list string such as "[Dae Kim]"; only the first element of the returned
     * array is parsed.
     */
    private static String companyNames() {
        try {
            List<String> names = new ArrayList<>();
            for (PeopleInfo people : PeopleInfo.parse(MainApplication.getCCSApi().loadAllClientICanSee(0, 20, "", true,
                    "create_time")[0])) {
                names.add(people.name);
            }
            return names.toString();
        } catch (Exception e) {
            // A failing call yields its exception text instead of throwing, so waitFor keeps
            // polling and a lasting error shows up in the final assertion's message.
            return e.toString();
        }
    }

    @Test
    public void aRequestFromAnotherAccountIsAcceptedAndItsCardSavedAsAClient() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The other person stores their own card and gets their profile key, then leaves the device to us.
        new TeamLogin("Owner", null).current();
        // This card belongs to the first login; it is what the profile key later fetches.
        MainApplication.getCCSApi().uploadFileV1(true, null, "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Kim;Dae;;;\r\nFN:Dae Kim\r\n"
                + "ORG:Hana\r\nEND:VCARD\r\n", CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_ADD, null, null, null, null);
        // The key and uid of the first account are captured now, before switching, because the
        // planted request message must name them.
        String key = CardUtils.generateProfileKeyIfNotExist(app);
        String uid = app.getCurrentAccount().getUid();
        // Setting the current account's state to 0 and logging in again makes a different account
        // current, so the request seems to come from someone else.
        app.updateCurrentAccountState(app.getCurrentAccountId(), 0);
        new TeamLogin("Owner", null).current();

        // A share link with a key no account has: the screen says the card can't be had.
        Robolectric.buildActivity(ExchangeResultActivity.class, new Intent().putExtra(ExchangeResultActivity.EXTRA_VCARD,
                UrlConfig.getQRShareUrlStart() + "x_y&l=en&profilekey=nosuchkey")).setup();
        // The dialog appears only after the lookup for the unknown key fails in the background.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.c_text_qrsharecard_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Writes the request straight into the local message store as if it had been received;
        // From_userid and From_profile_key point at the first account's card.
        MessageUtil.insertCytaTiaMessage(app, "Dae Kim", new RequestExchangeMessage(new JSONObject()
                .put("Exchange_token", "t1").put("From_userid", uid).put("Mode", 2).put("Msg_type", 1)
                .put("From_profile_key", key)), new MsgChannelMsg(new JSONObject().put("msgid", "m1").put("time", 1000)));
        // The list loads asynchronously, so the test waits until it holds exactly the one planted
        // row.
        CytaTiaListActivity list = Robolectric.buildActivity(CytaTiaListActivity.class, new Intent()).setup().get();
        ListView rows = list.findViewById(R.id.cardexchangelist_listView);
        waitFor(() -> rows.getCount() == 1);
        // A ListView has no child views until it is measured and laid out, so getChildAt(0) would
        // be null without this; 1080 by 1920 is just an exact size large enough for the row.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        // The click only records a started intent; the test builds ExchangeResultActivity from
        // that intent itself.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        ExchangeResultActivity result = Robolectric.buildActivity(ExchangeResultActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TextView name = result.findViewById(R.id.label_name);
        // The name label fills in only once the card has been fetched by its profile key.
        waitFor(() -> "Dae Kim".contentEquals(name.getText()));
        assertEquals("Hana", ((TextView) result.findViewById(R.id.label_company)).getText().toString());
        // Saving finishes the screen and starts services; only CorpSyncService matters here.
        result.findViewById(R.id.btn_save).performClick();
        waitFor(result::isFinishing);
        Intent sync;
        // Skips other started services until CorpSyncService; if none was started, sync becomes
        // null and the loop throws, failing the test.
        do {
            sync = shadowOf(app).getNextStartedService();
        } while (!CorpSyncService.class.getName().equals(sync.getComponent().getClassName()));
        // Started services are not run by Robolectric, so the sync service is created and given
        // its start command by hand with start id 1.
        Robolectric.buildService(CorpSyncService.class, sync).create().startCommand(0, 1);
        waitFor(() -> companyNames().contains("Dae Kim"));
        // Exact equality also checks that the save added no other client.
        assertEquals("[Dae Kim]", companyNames());
    }
}
