/*
 * Message carrying an animated GIF, with type 1 and a Content block of download url, size and
 * pixel width and height. It is either read from JSON or built locally from those four values, in
 * which case the superclass gets null.
 */
package com.pelrofen.tianshu.imhttp;

import org.json.JSONObject;

public class AnimGifMsg extends AbstractMessge {
    public static final int TYPE = 1;
    private static final long serialVersionUID = 2061008361681878431L;

    public Content content;

    public AnimGifMsg(JSONObject json) {
        super(json);
    }

    public AnimGifMsg(String url, long size, int w, int h) {
        super(null);
        content = new Content(url, size, w, h);
        // Sets the inherited type so a locally built message reports itself as TYPE.
        type = TYPE;
    }

    public static class Content extends BaseJsonObj {
        private static final long serialVersionUID = 2445402868878821294L;

        public String url;// download url
        public long size;// GIF大小
        public int w;// 图片宽度
        public int h;// 图片高度

        public Content(JSONObject json) {
            super(json);
        }

        public Content(String url, long size, int w, int h) {
            super(null);
            this.url = url;
            this.size = size;
            this.w = w;
            this.h = h;
        }
    }
}
