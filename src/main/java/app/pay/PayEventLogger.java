/*
 * Defines the numeric event codes of the payment flow and sends them, with an optional int or
 * String value, to the logger that WebViewUtils returns for the given context.
 */
package app.pay;

import android.content.Context;

import com.pelrofen.webview.WebViewUtils;

public class PayEventLogger {
    /**
     * The logger receives only the number, so each code must stay unique.
     */
    public static final int EVENT_ENTRY_BTN_PAY = 400001;//点击支付按钮
    public static final int EVENT_ENTRY_PAY_BY_WECHAT = 400002;//点击微信支付
    public static final int EVENT_ENTRY_PAY_BY_ALIPAY = 400003;//点击支付宝支付
    public static final int EVENT_ENTRY_BACK = 400004;//在支付页面点击返回
    public static final int EVENT_ENTRY_START_BY_OTHER = 400005;//从外部进入支付页面
    public static final int EVENT_ENTRY_START_BY_OTHER_ON_FAILED = 400006;//从外部进入支付页面失败
    public static final int EVENT_DLG_CANCEL_PAY_SHOW = 400007;//显示取消支付确认对话框
    public static final int EVENT_DLG_CANCEL_PAY_CANCEL = 400008;//在取消支付对话框点击取消支付
    public static final int EVENT_DLG_CANCEL_PAY_CONTINUE = 400009;//在取消支付对话框点击继续支付
    public static final int  EVENT_RESULT_BTN_DONE = 400011;//支付结果页点击完成

    public static final int EVENT_RESULT_BACK = 400012;//支付结果页返回
    public static final int EVENT_DLG_FAIL_SHOW_ON_BAD_NETWORK = 400013;//网络错误时显示的对话框
    public static final int EVENT_DLG_FAIL_SHOW_ON_SERVER_ERROR = 400014;//服务器错误时显示的对话框
    /**
     * Arrival time is split into buckets by these codes, e.g. payment arriving after 4 seconds
     * falls in 400016 and after 10 seconds in 400018.
     */
    public static final int EVENT_RESULT_GET_SUCCESS_IN_3 = 400015;//成功到账3秒内

    public static final int EVENT_RESULT_GET_SUCCESS_IN_6 = 400016;//成功到账3秒~6秒之内

    public static final int EVENT_RESULT_GET_SUCCESS_IN_9 = 400017;//成功到账6秒~9秒之内

    public static final int EVENT_RESULT_GET_FAIL_IN_9 = 400018;//9秒后未到账
    public static final int EVENT_RESULT_FAIL_IN_9_BTN_DONE =400019;//未到账时点击完成
    public static final int EVENT_RESULT_FAIL_IN_9_BACK = 400020;//未到账时返回

    public static final int EVENT_RESULT_GET_SUCCESS_IN_0 = 400021;//在点击支付时，已经到账
    public static final int EVENT_RESULT_GET_SUCCESS_IN_ALL = 400022;//成功到账

    /**
     * Each call looks up the WebViewUtils instance again; which overload is used depends on the
     * static type of val.
     */
    public static void printValue(Context context, int key, int val) {
        WebViewUtils.getInstance(context).loggerPrint(key, val);
    }

    public static void printValue(Context context, int key, String val) {
        WebViewUtils.getInstance(context).loggerPrint(key, val);
    }
    /**
     * Records the event code alone, with no value.
     */
    public static void print(Context context, int key) {
        WebViewUtils.getInstance(context).loggerPrint(key);
    }

}
