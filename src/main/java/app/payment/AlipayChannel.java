/*
 * Payment channel that names itself "alipay_native" and reports the host activity's package name;
 * payByNativeApp ignores the order and never calls the listener.
 */
package app.payment;

import android.app.Activity;

import com.pelrofen.mobilepay.Order;
import com.pelrofen.mobilepay.PaymentChannel;

import app.pay.PayListener;

/**
 * 支付宝实现
 *
 */
public class AlipayChannel extends PaymentChannel {

    public static final String TAG = "Alipay";

    /**
     * Used only to supply the package name.
     */
    private Activity activity;

    public AlipayChannel(Activity activity) {
        this.activity = activity;
    }

    @Override
    public String getPackageName() {
        return activity.getPackageName();
    }

    @Override
    public void payByNativeApp(Order order, PayListener listener) {
        // do nothing
    }

    @Override
    public String getPayMethod() {
        return "alipay_native";
    }

}
