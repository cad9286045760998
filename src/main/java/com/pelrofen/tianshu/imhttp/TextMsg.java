/*
 * Models a text chat message whose type is fixed to TYPE (0). It is built either from a received
 * JSONObject or locally from text, an optional array of AtList entries (uid plus name) and a link
 * flag, all held in the nested Content. Every constructor sets type after super(...) returns, so
 * that assignment has the last word. isLink reads only Content.islink, and both toJSONObject
 * overrides simply defer to BaseJsonObj.
 */
package com.pelrofen.tianshu.imhttp;

import org.json.JSONException;
import org.json.JSONObject;

public class TextMsg extends AbstractMessge {
    public static final int TYPE = 0;
    private static final long serialVersionUID = -1365202257326372429L;

    public TextMsg(JSONObject jsobj) {
        super(jsobj);
        this.type = TYPE;
    }

    /**
     * Plain text only: atlist and islink stay null, so isLink returns false for this message.
     */
    public TextMsg(String msg) {
        super(null);
        this.type = TYPE;
        content = new Content(msg);

    }

    /**
     * flag is stored as Content.islink; passing VALUE_ISLINK makes isLink true, while any other
     * value, including null, makes it false.
     */
    public TextMsg(String msg, AtList[] atList, String flag) {
        super(null);
        this.type = TYPE;
        content = new TextMsg.Content(msg, atList, flag);
    }

    // 标记是否一个链接的值
    public static final String VALUE_ISLINK = "1";

    /**
     * Returns false when content is null; it compares with the literal "1", which is the same
     * value as VALUE_ISLINK.
     */
    public boolean isLink() {
        return content != null && "1".equals(content.islink);
    }

    public static class AtList extends BaseJsonObj {
        private static final long serialVersionUID = -4051454486939103762L;

        public AtList(JSONObject jsonObj) {
            super(jsonObj);
        }

        public AtList(String uid, String name) {
            super(null);
            this.uid = uid;
            this.name = name;
        }

        public String uid;
        public String name;
    }

    public static class Content extends BaseJsonObj {

        private static final long serialVersionUID = -2307060752989034169L;

        public Content(JSONObject json) {
            super(json);
        }

        public Content(String t) {
            super(null);
            this.text = t;
        }

        public Content(String t, String flag) {
            super(null);
            this.text = t;
            this.islink = flag;
        }

        public Content(String text, AtList[] atList) {
            super(null);
            this.text = text;
            this.atlist = atList;
        }

        public Content(String text, AtList[] atList, String islink) {
            super(null);
            this.text = text;
            this.atlist = atList;
            this.islink = islink;
        }

        public String text;
        public AtList[] atlist;
        // 添加一个是否为链接的标记
        public String islink;

        @Override
        public JSONObject toJSONObject() throws JSONException {
            return super.toJSONObject();
        }
    }

    public Content content;

    @Override
    public JSONObject toJSONObject() throws JSONException {
        return super.toJSONObject();
    }
}
