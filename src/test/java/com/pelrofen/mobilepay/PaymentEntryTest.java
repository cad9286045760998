/*
 * Each test points the app's server property at StubServer and registers a package named
 * com.tencent.mm. It then opens PaymentEntryActivity with an order from ShopServer.placeOrder as a
 * JSON extra. The pay helper picks list row 1, taps pay, and waits for a new shop request that
 * must contain paymethod=wechat_native. The tests check that the order id reaches the shop, that a
 * missing order_id ends in the prepay-failed dialog, and that two quick taps send one request.
 */
package com.pelrofen.mobilepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.tianshu.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.resources.StringResources;
import stubs.server.ShopServer;
import stubs.server.StubServer;

/** The shop hands the app an order; PaymentEntryActivity checks it out by WeChat against the shop stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class PaymentEntryTest {
    private ShopServer shop;

    @Before
    public void wechatInstalledAndTheShopStandIn() {
        // Set before any activity is built, so the requests the activity makes go to StubServer's
        // URL.
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        shop = ShopServer.get();
        // Only the package name is filled in. It is registered with the shadow package manager, so
        // a lookup of com.tencent.mm finds it.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** Opens the order, picks WeChat and pays; returns the screen once the shop has answered. */
    private void pay(JSONObject order) throws Exception {
        ActivityController<PaymentEntryActivity> controller = Robolectric.buildActivity(PaymentEntryActivity.class,
                new Intent().putExtra("EXTRA_ORDER", order.toString()));
        PaymentEntryActivity entry = controller.setup().get();
        // Row 1 is the WeChat row in the channel list, as the quick-tap test's comment describes.
        shadowOf((ListView) entry.findViewById(R.id.lv_channel_list)).performItemClick(1);
        // Records the request count before the tap, so the loop waits for this tap's request and
        // not an earlier one.
        int asked = shop.requests.size();
        entry.findViewById(R.id.btn_pay_by_app).performClick();
        // Waits up to 200 × 25 ms, which is 5 seconds. There is no assertion on timeout here, but
        // shop.requests.get(asked) below throws if no request arrived.
        for (int i = 0; i < 200 && shop.requests.size() == asked; i++) {
            Thread.sleep(25);
        }
        // The extra 100 ms and the idle of the main looper let callbacks posted after the shop's
        // answer run before the assertions.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shop.requests.get(asked).contains("paymethod=wechat_native"));
    }

    @Test
    public void aWeChatCheckoutIsPlacedWithTheShop() throws Exception {
        pay(shop.placeOrder("u7", "B200", "Team plan", "99.00"));
        // The newest shop request must name B200, and no alert dialog may have been shown.
        assertTrue(shop.requests.get(shop.requests.size() - 1).contains("order_id=B200"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anOrderWithoutAnIdIsRefusedAtCheckout() throws Exception {
        JSONObject order = shop.placeOrder("u7", "B201", "Team plan", "99.00");
        // The order is placed with the shop and only then loses its order_id, so only the Intent
        // extra lacks the id.
        order.remove("order_id");
        pay(order);
        assertEquals(RuntimeEnvironment.getApplication().getString(StringResources.mp_a_msg_prepay_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A tap with the preselected Alipay row (whose channel starts nothing), then two quick taps by WeChat: one checkout. */
    @Test
    public void twoQuickTapsPlaceOneCheckout() throws Exception {
        JSONObject order = shop.placeOrder("u7", "B202", "Team plan", "99.00");
        PaymentEntryActivity entry = Robolectric.buildActivity(PaymentEntryActivity.class,
                new Intent().putExtra("EXTRA_ORDER", order.toString())).setup().get();
        // This tap happens while the preselected Alipay row is chosen. Since that channel starts
        // nothing, asked, read after it, counts requests from the WeChat taps only.
        entry.findViewById(R.id.btn_pay_by_app).performClick();
        shadowOf((ListView) entry.findViewById(R.id.lv_channel_list)).performItemClick(1);
        int asked = shop.requests.size();
        entry.findViewById(R.id.btn_pay_by_app).performClick();
        entry.findViewById(R.id.btn_pay_by_app).performClick();
        for (int i = 0; i < 200 && shop.requests.size() == asked; i++) {
            Thread.sleep(25);
        }
        // Waiting 500 ms gives a second request time to arrive, so the check for asked + 1 catches
        // a duplicate checkout.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asked + 1, shop.requests.size());
        assertTrue(shop.requests.get(asked).contains("order_id=B202"));
    }
}
