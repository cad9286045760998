/*
 * Voice message of type 3 whose Content holds a url and its duration in timelong; it is built from
 * JSON or from the two values directly.
 */
package com.pelrofen.tianshu.imhttp;

import org.json.JSONObject;

public class AudioMsg extends AbstractMessge {
    private static final long serialVersionUID = 233891833472463492L;

    public static final int TYPE = 3;

    public Content content;

    public AudioMsg(JSONObject json) {
        super(json);
    }


    public AudioMsg(String url, long timelong) {
        super(null);
        content = new Content(url, timelong);
        // The literal 3 equals TYPE, so both forms of the message carry the same type.
        type = 3;
    }

    public static class Content extends BaseJsonObj {
        private static final long serialVersionUID = -8375440082522198065L;

        public String url;
        public long timelong;// 语音时长

        public Content(JSONObject json) {
            super(json);
        }

        public Content(String url, long timelong) {
            super(null);
            this.url = url;
            this.timelong = timelong;
        }
    }

}
