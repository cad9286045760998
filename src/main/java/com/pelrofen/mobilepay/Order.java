/*
 * Holds one payment order and passes it between components. parse builds it from a server JSON
 * object, the setters fill the rest, and writeToParcel with CREATOR carries it through a Parcel.
 * The status field holds the STATUS_ constants; parsing yields only STATUS_OK or STATUS_NONE. The
 * parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.pelrofen.mobilepay;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Iterator;

import com.pelrofen.log4a.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/** 带序列化的订单 */
public class Order implements Parcelable {

    public static final int STATUS_NONE = 0;
    /** 订单支付成功 */
    public static final int STATUS_OK = 1;
    /**
     * parse never produces these two; only callers of setOrderStatus can set them.
     */
    public static final int STATUS_CANCEL = 2;
    public static final int STATUS_FAILED = 3;

    /** {@link #getUserId} */
    private String userId;
    /** {@link #getOrderId} */
    private String orderId;
    /** {@link #getProductSubject} */
    private String productSubject;
    /** {@link #getPrice} */
    private float price;
    /** {@link #getProductProvider} */
    private String productProvider;
    /** {@link #getProductLogoUrl} */
    private String productLogoUrl;
    /** {@link #getReturnUrl} */
    private String returnUrl;
    /**
     * No setter fills this field and parse skips the "currency" key, so it is set only when the
     * order is rebuilt from a parcel.
     */
    private String currency;
    /** {@link #getOrderStaus} */
    private int orderStatus = STATUS_NONE;
    /** {@link #getLocalLogoPath} */
    private String localLogoPath = null;
    /** {@link #getCheckoutToken} */
    private String checkoutToken = null;

    public Order(String userId, String orderId) {
        this.userId = userId;
        this.orderId = orderId;
    }

    /**
     * Returns null for a null or empty string; malformed JSON throws JSONException.
     */
    public static Order parse(String jsonString) throws JSONException {
        if (!TextUtils.isEmpty(jsonString)) {
            JSONObject json = new JSONObject(jsonString);
            return parse(json);
        }
        return null;
    }

    /**
     * Each known key maps to one setter, so fields absent from the JSON stay null, 0 or
     * STATUS_NONE. "product_name" fills productSubject and "description" fills productProvider.
     * "price" is read as a string and parsed, so "9.99" gives 9.99f, while a non-numeric value
     * throws NumberFormatException rather than JSONException. Unknown keys are logged with their
     * values and skipped. Returns null only for null input.
     */
    public static Order parse(JSONObject orderInfoJson) throws JSONException {
        if (orderInfoJson != null) {
            Iterator<String> iter = orderInfoJson.keys();
            if (iter != null) {
                Order order = new Order(null, null);
                while (iter.hasNext()) {
                    String key = iter.next();
                    if ("user_id".equals(key)) {
                        order.setUserId(orderInfoJson.getString(key));
                    } else if ("order_id".equals(key)) {
                        order.setOrderId(orderInfoJson.getString(key));
                    } else if ("product_name".equals(key)) {
                        order.setProductSubject(orderInfoJson.getString(key));
                    } else if ("product_logo".equals(key)) {
                        order.setProductLogoUrl(orderInfoJson.getString(key));
                    } else if ("price".equals(key)) {
                        order.setPrice(Float.parseFloat(orderInfoJson.getString(key)));
                    } else if ("description".equals(key)) {
                        order.setProductProvider(orderInfoJson.getString(key));
                    } else if ("return_url".equals(key)) {
                        order.setReturnUrl(orderInfoJson.getString(key));
                    } else if ("paid".equals(key)) {
                        // Any "paid" value other than 1, such as 0 or 2, leaves the order at
                        // STATUS_NONE; getInt throws if the value isn't numeric.
                        if (orderInfoJson.getInt(key) == 1) {
                            order.setOrderStatus(STATUS_OK);
                        } else {
                            order.setOrderStatus(STATUS_NONE);
                        }
                    } else if ("checkout_token".equals(key)) {
                        order.setCheckoutToken(orderInfoJson.getString(key));
                    } else if ("currency".equals(key)) {
                        // ignore
                    } else {
                        Logger.LOGE("Order", "ignore key " + key + " value " + orderInfoJson.getString(key));
                    }
                }
                return order;
            }
        }
        return null;
    }

    /**
     * Field order mirrors writeToParcel exactly. Adding or moving a field in one without the other
     * shifts every later read.
     */
    private Order(Parcel in) {
        userId = in.readString();
        orderId = in.readString();
        productSubject = in.readString();
        price = in.readFloat();
        productProvider = in.readString();
        productLogoUrl = in.readString();
        returnUrl = in.readString();
        orderStatus = in.readInt();
        localLogoPath = in.readString();
        checkoutToken = in.readString();
        currency = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 获取支付临时令牌
     */
    public String getCheckoutToken() {
        return checkoutToken;
    }

    public String getLocalLogoPath() {
        return localLogoPath;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Returns one of the STATUS_ constants or whatever int was last passed to setOrderStatus.
     */
    public int getOrderStaus() {
        return orderStatus;
    }

    public float getPrice() {
        return price;
    }

    public String getProductLogoUrl() {
        return productLogoUrl;
    }

    /**
     * 获取产品提供商
     */
    public String getProductProvider() {
        return productProvider;
    }

    /**
     * 获取产品名
     */
    public String getProductSubject() {
        return productSubject;
    }

    /**
     * 获取回调地址
     */
    public String getReturnUrl() {
        return returnUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setCheckoutToken(String checkoutToken) {
        this.checkoutToken = checkoutToken;
    }

    public void setLocalLogoPath(String localLogoPath) {
        this.localLogoPath = localLogoPath;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setProductLogoUrl(String productLogoUrl) {
        this.productLogoUrl = productLogoUrl;
    }

    public void setProductProvider(String productProvider) {
        this.productProvider = productProvider;
    }

    public void setProductSubject(String productSubject) {
        this.productSubject = productSubject;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Debug string only; the checkout token and currency are left out.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Order [");
        builder.append("mUserId=").append(userId);
        builder.append(", mOrderId=").append(orderId);
        builder.append(", mProductSubject=").append(productSubject);
        builder.append(", mPrice=").append(price);
        builder.append(", mProductProvider=").append(productProvider);
        builder.append(", mProductLogoUrl=").append(productLogoUrl);
        builder.append(", mReturnUrl=").append(returnUrl);
        builder.append(", mOrderStaus=").append(orderStatus);
        builder.append(", mLocalLogoPath=").append(localLogoPath);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(orderId);
        dest.writeString(productSubject);
        dest.writeFloat(price);
        dest.writeString(productProvider);
        dest.writeString(productLogoUrl);
        dest.writeString(returnUrl);
        dest.writeInt(orderStatus);
        dest.writeString(localLogoPath);
        dest.writeString(checkoutToken);
        dest.writeString(currency);
    }

    /**
     * Required by Parcelable so that orders, and arrays of them, can be rebuilt from a Parcel.
     */
    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {  
        @Override  
        public Order createFromParcel(Parcel in) {  
            return new Order(in);  
        }  
  
        @Override  
        public Order[] newArray(int size) {  
            return new Order[size];  
        }  
    };  
}
