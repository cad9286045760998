/*
 * Holds the outcome of placing an order, filled by parseFrom from a JSON object whose notify_url,
 * paid and config keys set the three public fields while any other key is ignored.
 */
package app.pay;

import static com.pelrofen.log4a.Logger.LOGD;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下单完成后获取到的信息。
 *
 */
public class CheckoutInfo {

    // 通知URL
    public String notifyUrl;
    public JSONObject config;

    // 订单状态
    public int orderStatus;

    /**
     * A null or empty string leaves every field unchanged; a JSONException, whether from malformed
     * text or a wrongly typed value, is only logged, so fields assigned before the failure keep
     * their new values.
     */
    public void parseFrom(String jsonStr) {
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                JSONObject jsonObj = new JSONObject(jsonStr);
                parseFrom(jsonObj);
            }
        } catch (JSONException e) {
            LOGD("Checkout", e);
        }
    }

    public void parseFrom(JSONObject jsonObj) throws JSONException {
        if (jsonObj == null) {
            return;
        }

        // 遍历
        Iterator<String> i = jsonObj.keys();
        if (i == null) {
            return;
        }

        while (i.hasNext()) {
            String key = i.next();
            if ("notify_url".equals(key)) {
                notifyUrl = jsonObj.getString(key);
            }else if ("paid".equals(key)) {
                // Only a paid value of exactly 1 gives status 1; any other integer, e.g. 2 or 0,
                // gives 0, while a non-numeric value throws JSONException.
                if (jsonObj.getInt(key) == 1) {
                    orderStatus = 1;
                } else {
                    orderStatus = 0;
                }
            } else if ("config".equals(key)) {
                config = jsonObj.getJSONObject(key);
            }
        }
    }

    @Override
    public String toString() {
        return "Checkout [notifyUrl=" + notifyUrl + ", orderStatus=" + orderStatus + "]";
    }

}
