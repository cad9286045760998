package com.pelrofen.camcard.main.activitys;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.TeamLogin;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.tsapp.sync.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The card holder's main screen lists the cards in the card tables. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class CardHolderScreenTest {

    @Test
    public void theCardHolderListsACardFromTheTables() throws Exception {
        // as on a device, a spinner tells its listener of a selection when it is laid out
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        TeamLogin.storeAccount("uid-holder", "holder@corp.example", null);
        // the sync service the menu binds to, as the system hands it over
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
                Robolectric.buildService(SyncService.class).create().get().onBind(null));
        ContentValues card = new ContentValues();
        card.put("recognize_state", 4);
        card.put("created_date", System.currentTimeMillis());
        card.put("sync_account_id", app.getCurrentAccountId());
        long id = ContentUris.parseId(cr.insert(CardContacts.CardTable.CONTENT_URI, card));
        ContentValues name = new ContentValues();
        name.put("content_mimetype", 1);
        name.put("data1", "Ada Lane");
        cr.insert(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, id), name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview_peoplelist)).getRefreshableView();
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("[Ada Lane]"));
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static String texts(View v) {
        if (v instanceof TextView) {
            return "[" + ((TextView) v).getText() + "]";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}
