package weixin;

import android.app.Activity;
import android.content.Context;

import com.pelrofen.camcard.AppHost;
import com.pelrofen.mobilepay.Order;
import com.pelrofen.mobilepay.PaymentChannel;

import app.pay.CheckoutInfo;
import app.pay.PayListener;

/**
 * 微信支付: checks the order out at the shop. The WeChat app id is the application's
 * (AppHost.getWeiXinAPPID); the access token, when one is set, goes with the next checkout only.
 */
public class WeixinConfig extends PaymentChannel {

    private static String accessToken;

    private Activity activity;

    public WeixinConfig(Activity activity) {
        this.activity = activity;
    }

    public static String getWeixinAppId(Context context) {
        return ((AppHost) context.getApplicationContext()).getWeiXinAPPID();
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(String token) {
        accessToken = token;
    }

    @Override
    public void payByNativeApp(Order order, PayListener listener) {
        listener.onPayPreStart(order);
        CheckoutInfo info = getCheckout(order);
        listener.onPayPreFinish(order, info.config != null);
    }

    @Override
    public String getPayMethod() {
        return "wechat_native";
    }

    @Override
    public String getPackageName() {
        return activity.getPackageName();
    }
}
