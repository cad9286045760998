/*
 * Holds the result of a card-sharing request: a share URL, a short URL and an icon. It is built
 * from server JSON, from an error code, or directly from two URL strings.
 */
package com.pelrofen.jcard;

import com.pelrofen.tianshu.imhttp.Stoken;

import org.json.JSONObject;

public class SharedCardUrl extends Stoken {

    public SharedCardUrl(JSONObject json) {
        super(json);
    }

    public SharedCardUrl(int errorCode, String message, long localtime) {
        super(errorCode, message, localtime);
    }

    /**
     * Passes null JSON to the superclass and then sets both URLs by hand; icon stays null.
     */
    public SharedCardUrl(String share_url, String short_url) {
        super(null);
        this.share_url = share_url;
        this.short_url = short_url;
    }

    public String share_url;

    public String short_url;

    public String icon;
}
