/*
 * Places an order with ShopServer, makes it current through MobilePayUtils, and opens
 * PaymentResultActivity, which must then query the shop with that order id. While the shop has no
 * payment for the order, the ok icon stays gone and the loading view stays visible. The controller
 * is kept in a field so the @After method can destroy it.
 */
package com.pelrofen.mobilepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.tianshu.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.pay.MobilePayUtils;
import stubs.server.ShopServer;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private final ShopServer shop = ShopServer.get();
    private ActivityController<PaymentResultActivity> result;

    @Before
    public void pointAtTheShopStandIn() {
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
    }

    @After
    public void closeResult() {
        if (result != null) {
            // Only a controller that showResult built is destroyed, so a test that never opened
            // the screen is left alone.
            result.destroy();
        }
    }

    /** Opens the result screen for the current order and waits until the shop has been asked. */
    private PaymentResultActivity showResult(String orderId) throws Exception {
        // The order is made current before the activity is built, so the screen has an order to
        // query during setup.
        MobilePayUtils.setCurrentOrder(Order.parse(shop.placeOrder("u1", orderId, "Team plan", "99.00")));
        int asked = shop.requests.size();
        result = Robolectric.buildActivity(PaymentResultActivity.class);
        // the theme of its manifest entry: the result screen puts its done button in the action bar
        result.get().setTheme(R.style.AppTheme);
        result.setup();
        // Waits up to 100 × 20 ms, which is 2 seconds. Then 100 ms more and an idle of the main
        // looper let the answer reach the views.
        for (int i = 0; i < 100 && shop.requests.size() == asked; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shop.requests.get(asked).contains("order_id=" + orderId));
        return result.get();
    }

    @Test
    public void resultScreenWaitsWhileTheShopHasNoPayment() throws Exception {
        PaymentResultActivity activity = showResult("A100");
        // The shop has not been marked paid, so the screen must still be waiting.
        assertEquals(View.GONE, activity.findViewById(R.id.iv_pay_ok_icon).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_wait_loading).getVisibility());
    }
}
