/*
 * Holds the reply to an incoming-call lookup: an error number and the matched card's name,
 * company, department, title and photo address.
 */
package com.pelrofen.camcard.data;

import com.pelrofen.tianshu.base.ApiContent;

import org.json.JSONObject;

public class InComingCallBean extends ApiContent {

   public int errno;
   public CardInfo data;

    public InComingCallBean(JSONObject jObject) {
        super(jObject);
    }

    public static class CardInfo extends ApiContent {
        public String name; //姓名
        public String company;
        public String department;
        public String title;
        public String photo_url;

        public CardInfo(JSONObject jObject) {
            super(jObject);
        }

        /**
         * Lists name, company, title and photo_url.
         */
        @Override
        public String toString() {
            return "CardInfo{" +
                    "name='" + name + '\'' +
                    ", company='" + company + '\'' +
                    ", title='" + title + '\'' +
                    ", photo_url='" + photo_url + '\'' +
                    '}';
        }
    }

}
