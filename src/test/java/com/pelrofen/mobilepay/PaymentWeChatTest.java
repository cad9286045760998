/*
 * Pays through PaymentEntryActivity, then pauses and stops it as if the app had switched to
 * WeChat. In one test, WXPayEntryActivity receives a pay command with error code 0: it opens the
 * result screen, sets the current order's status to 1, and on return the entry screen finishes
 * with RESULT_OK. In the other, no answer arrives. Each return then queries the shop with the
 * order id, starts nothing while the order is unpaid, and opens the result screen with the success
 * extra once the shop marks the order paid.
 */
package com.pelrofen.mobilepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.mobilepay.wxapi.WXPayEntryActivity;
import com.pelrofen.tianshu.UserInfo;
import com.tencent.mm.sdk.constants.ConstantsAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.pay.MobilePayUtils;
import stubs.server.ShopServer;
import stubs.server.StubServer;

/** The user pays an order by WeChat and comes back to the payment screen, with or without WeChat's answer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class PaymentWeChatTest {
    private ShopServer shop;
    /**
     * Shared by the helpers: payAndGoToWeChat leaves it stopped, and backFromWeChat and the tests
     * bring it back with restart, start and resume.
     */
    private ActivityController<PaymentEntryActivity> entry;

    @Before
    public void wechatInstalledAndTheShopStandIn() {
        System.setProperty(UserInfo.SERVER_PROPERTY, StubServer.get().url());
        shop = ShopServer.get();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** Opens the order, pays by WeChat and leaves the app for WeChat once the shop has checked it out. */
    private void payAndGoToWeChat(JSONObject order) throws Exception {
        entry = Robolectric.buildActivity(PaymentEntryActivity.class,
                new Intent().putExtra("EXTRA_ORDER", order.toString())).setup();
        shadowOf((ListView) entry.get().findViewById(R.id.lv_channel_list)).performItemClick(1);
        int asked = shop.requests.size();
        entry.get().findViewById(R.id.btn_pay_by_app).performClick();
        waitForShop(asked);
        // Pause and then stop, the lifecycle order of leaving the app, so the next resume counts
        // as a return.
        entry.pause().stop();
    }

    private void waitForShop(int asked) throws Exception {
        // Waits up to 400 × 25 ms, which is 10 seconds, for a new request. Then 500 ms more and an
        // idle of the main looper run whatever the answer posted.
        for (int i = 0; i < 400 && shop.requests.size() == asked; i++) {
            Thread.sleep(25);
        }
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Comes back from WeChat; waits for the screen's query of the shop. */
    private Intent backFromWeChat(String orderId) throws Exception {
        // Records the request count before the restart, so the request checked below is the query
        // made on this return.
        int asked = shop.requests.size();
        entry.restart().start().resume();
        waitForShop(asked);
        assertTrue(shop.requests.get(asked).contains("order_id=" + orderId));
        // Returns the Intent the screen started on this return, or null if it started nothing.
        return shadowOf(entry.get()).getNextStartedActivity();
    }

    @Test
    public void weChatsPaidAnswerOpensTheResultAndThePaymentScreenReturnsOk() throws Exception {
        payAndGoToWeChat(shop.placeOrder("u8", "C300", "Team plan", "99.00"));
        Activity wx = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()
                .putExtra("wx_command_type", ConstantsAPI.COMMAND_PAY_BY_WX).putExtra("wx_err_code", 0)).create().get();
        assertEquals(PaymentResultActivity.class.getName(), shadowOf(wx).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wx.isFinishing());
        assertEquals(1, MobilePayUtils.getCurrentOrder().getOrderStaus());
        // The return is checked right after resume. By then the screen must have set RESULT_OK and
        // be finishing.
        entry.restart().start().resume();
        assertEquals(Activity.RESULT_OK, shadowOf(entry.get()).getResultCode());
        assertTrue(entry.get().isFinishing());
    }

    @Test
    public void withoutWeChatsAnswerTheScreenAsksTheShopOnEachReturn() throws Exception {
        payAndGoToWeChat(shop.placeOrder("u8", "C301", "Team plan", "99.00"));
        // While the shop has no payment for C301, the return starts no activity.
        assertNull(backFromWeChat("C301"));
        // Leaves the screen again, so the next call is a new return that makes a new query.
        entry.pause().stop();
        // The order is marked paid before the return, so this time the query finds the payment.
        shop.setPaid("C301");
        Intent result = backFromWeChat("C301");
        assertEquals(PaymentResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra(PaymentResultActivity.EXTRA_IS_ORDER_SUCCESS, false));
    }
}
