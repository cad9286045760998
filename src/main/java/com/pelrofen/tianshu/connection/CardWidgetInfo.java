/*
 * Web reply whose nested Data holds a widget URL, height and show flag. Both classes print
 * themselves as JSON through toJSONObject and fall back to the superclass toString if that fails.
 */
package com.pelrofen.tianshu.connection;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONException;
import org.json.JSONObject;

public class CardWidgetInfo extends BaseWebJsonObj {

    public static class Data extends BaseJsonObj {

        public String url;
        public int show;

        public int ui_height;

        public Data(JSONObject json) {
            super(json);
        }

        /**
         * Returns ui_height as received, with no unit conversion.
         */
        public int getHeight() {
            return ui_height;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Only a show value of 1 counts as shown; 0 or any other value means hidden.
         */
        public boolean isShow() {
            return show == 1 ? true : false;
        }

        @Override
        public String toString() {
            // Any exception from toJSONObject is caught and its stack trace printed.
            try {
                return toJSONObject().toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return super.toString();
        }

    }

    public Data data;

    public CardWidgetInfo(int code) {
        super(code);
    }

    public CardWidgetInfo(JSONObject json) {
        super(json);
    }

    public CardWidgetInfo(String json) throws JSONException {
        super(json);
    }

    public Data getData() {
        return data;
    }

    @Override
    public String toString() {
        // Same fallback as Data.toString: on any exception the superclass text is returned.
        try {
            return toJSONObject().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.toString();
    }

}
