/*
 * Card message of type 2 whose Content holds a url, name, company and position. It is read from
 * JSON, or built from those four strings, where the superclass gets null and type is set to TYPE.
 */
package com.pelrofen.tianshu.imhttp;

import org.json.JSONObject;

public class CardMsg extends AbstractMessge {
    private static final long serialVersionUID = -2523705168325402942L;

    public static final int TYPE = 2;

    public Content content;

    public CardMsg(JSONObject json) {
        super(json);
    }

    public CardMsg(String url, String name, String company,
                   String position) {
        super(null);
        content = new Content(url, name, company, position);
        type = TYPE;
    }

    public static class Content extends BaseJsonObj {
        private static final long serialVersionUID = -2608898900309151088L;

        public String url;
        public String name;
        public String company;
        public String position;

        public Content(JSONObject json) {
            super(json);
        }

        public Content(String url, String name, String company,
                       String position) {
            // With no JSON source, fields come only from the arguments, and null strings are
            // stored as given.
            super(null);
            this.url = url;
            this.name = name;
            this.company = company;
            this.position = position;
        }
    }
}
