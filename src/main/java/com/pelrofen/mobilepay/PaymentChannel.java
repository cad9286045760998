/*
 * Base for payment channels that talk to a shop server over HTTP GET. getCheckout sends the
 * checkout request through checkoutOrder, unwraps the response's "data" object and parses it into
 * a CheckoutInfo. queryOrder asks the server for an order's status. Subclasses supply the pay
 * method, the package name and the native-app payment flow.
 */
package com.pelrofen.mobilepay;

import android.net.Uri;
import android.text.TextUtils;

import app.pay.CheckoutInfo;
import app.pay.PayListener;

import com.pelrofen.log4a.Logger;
import com.pelrofen.tianshu.UserInfo;

import org.json.JSONObject;

import com.pelrofen.camcard.enterprise.util.FileUtil;
import weixin.WeixinConfig;

public abstract class PaymentChannel {
    private static final String TAG = "PaymentChannel";
    
    public static final String API_URL = "https://store.example";

    public static final String SANDBOX_URL = "https://shop-test.example";
    
    /**
     * Mutable and defaulting to the sandbox (on the server setting's base when it is set). query
     * and checkout use whatever value it holds at call time.
     */
    public static String SHOP_URL = UserInfo.rebase(SANDBOX_URL);
    
    public enum PayChannelType {
        NONE, ALIPAY, WECHAT
    }

    public abstract void payByNativeApp(Order order, PayListener listener);
    

    /**
     * 获取结账信息
     */
    public CheckoutInfo getCheckout(Order order) {
        // A failed request gives null here, which reaches parseFrom as a null dataJson. Any
        // exception from parsing is logged and the CheckoutInfo is still returned.
        String paymentInfo = checkoutOrder(order);
        // Don't crash!!!
        CheckoutInfo info = new CheckoutInfo();
        JSONObject dataJson = getDataJson(paymentInfo);
        try {
            //Throw exception and log, don't crash
            info.parseFrom(dataJson); 
        } catch(Exception e) {
            Logger.LOGE(TAG, e);
        }
        return info;
    }

    /**
     * Returns null for a null or empty string or for malformed JSON. If the JSON parses but has no
     * "data" object, the exception leaves dataJson holding the whole response, and that is
     * returned instead.
     */
    public static JSONObject getDataJson(String resultStr) {
        Logger.LOGD(TAG, "getDataJson()\n" + resultStr);
        JSONObject dataJson = null;
        try {
           if (!TextUtils.isEmpty(resultStr)) {
               dataJson = new JSONObject(resultStr);
               //again, don't crash!!!
               dataJson = dataJson.getJSONObject("data");
           }
        } catch (Exception e) {
            Logger.LOGE(TAG, e);
        }
        return dataJson;
     }

    /**
     * 从服务器端查询订单状态
     */
    public static String queryOrder(Order order) {
        String serverUrl = SHOP_URL + "/payment/query?";
        StringBuilder sbConfirm = new StringBuilder(64);
        sbConfirm.append(serverUrl);
        // String.valueOf turns a null id into the text "null", so the request is still sent. A
        // failed or empty response returns null.
        sbConfirm.append("user_id=").append(Uri.encode(String.valueOf(order.getUserId()))).append("&");
        sbConfirm.append("order_id=").append(Uri.encode(String.valueOf(order.getOrderId())));
        byte[] rawResult = FileUtil.httpGet(sbConfirm.toString());
        if (rawResult != null && rawResult.length > 0) {
            String result = new String(rawResult);
            return result;
        }
        return null;
    }

    /**
     * 从服务器获取订单结账结果
     */
    public final String checkoutOrder(Order order) {
        String serverUrl = SHOP_URL + "/payment/checkout?";
        StringBuilder sbConfirm = new StringBuilder(64);
        sbConfirm.append(serverUrl);
        sbConfirm.append("user_id=").append(Uri.encode(String.valueOf(order.getUserId()))).append('&');
        sbConfirm.append("order_id=").append(Uri.encode(String.valueOf(order.getOrderId()))).append('&');
        sbConfirm.append("checkout_token=").append(Uri.encode(String.valueOf(order.getCheckoutToken()))).append('&');
        sbConfirm.append("paymethod=").append(getPayMethod()).append('&');
        sbConfirm.append("platform=").append("android").append('&');
        sbConfirm.append("package=").append(getPackageName());
        // The WeChat access token goes out with one checkout only. It is cleared right after being
        // appended, so later checkouts omit it until it is set again.
        if (this instanceof WeixinConfig && WeixinConfig.getAccessToken() != null) {
            sbConfirm.append('&');
            sbConfirm.append("access_token=").append(WeixinConfig.getAccessToken());
            WeixinConfig.setAccessToken(null);
        }
        byte[] rawResult = FileUtil.httpGet(sbConfirm.toString());
        if (rawResult != null && rawResult.length > 0) {
            String result = new String(rawResult);
            return result;
        }
        return null;
    }
    
    public abstract String getPayMethod();
    public abstract String getPackageName();
}
