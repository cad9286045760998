/*
 * Represents one info-flow post: a type code, a Content with text, keywords, an image list and an
 * optional web-page link, plus visual, recommend and from_type flags. Posts are parsed from JSON
 * or built locally. When built locally, the recommended boolean is stored as recommend 1 or 0, and
 * media are attached afterwards through setMedia. toString lists the fields for debugging.
 */
package com.pelrofen.tianshu.infoflow;

import com.pelrofen.tianshu.imhttp.BaseJsonObj;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * visual has no field initializer, so a visual value assigned by the base constructor in
 * super(jsobj) is kept.
 */
public class InfoFlowItem extends BaseJsonObj {

    public InfoFlowItem(JSONObject jsobj) {
        super(jsobj);
    }

    public static final int TYPT_NOTHING = 0;

    public int type;

    public Content content;

    public int visual;

    public int recommend; // 默认为0
    public int from_type;

    /**
     * content must be non-null, as it is after either text constructor; the page replaces any
     * existing link.
     */
    public void setMedia(WebPageData page) {
        content.link = page;
    }

    /**
     * Stores the caller's array reference itself, so later changes to that array show through
     * here.
     */
    public void setMedia(String[] images) {
        content.images = images;
    }

    public InfoFlowItem(int type, String text, String keys, boolean recommended) {
        super(null);
        this.type = type;
        this.content = new Content(text, keys);
        this.recommend = recommended ? 1 : 0;
    }

    public InfoFlowItem(int type, String text, boolean recommended) {
        super(null);
        this.type = type;
        this.content = new Content(text);
        this.recommend = recommended ? 1 : 0;
    }

    public InfoFlowItem(int type, Content content, boolean recommended) {
        super(null);
        this.type = type;
        this.content = content;
        this.recommend = recommended ? 1 : 0;
    }

    public static class Content extends BaseJsonObj {

        public Content(JSONObject jsobj) {
            super(jsobj);
        }

        public Content(String text, String key) {
            super(null);
            this.text = text;
            keys = key;
        }

        public Content(String text) {
            super(null);
            this.text = text;

        }

        public String text;

        public String[] images;

        public String keys;

        public WebPageData link;

        /**
         * The text field is printed under the label content=.
         */
        @Override
        public String toString() {
            return "Content{" +
                    "content='" + text + '\'' +
                    ", images=" + Arrays.toString(images) +
                    ", keys='" + keys + '\'' +
                    ", link=" + link +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "InfoFlowItem{" +
                "type=" + type +
                ", content=" + content +
                ", visual=" + visual +
                ", recommend=" + recommend +
                ", from_type=" + from_type +
                '}';
    }
}
