/*
 * Holds user id, message id, card id and description, built only from JSON; toString prints all
 * but description, plus Type.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 名片被推荐消息
 */
public class RecommendCardMessage03 extends BaseMessage {
    public String        user_id;
    public String        msg_id;
    public String        vcf_id;
    public String        description;

    public RecommendCardMessage03 (JSONObject json) {
        super (json);
    }
    @Override
    public String toString () {
        return "[vcf_id=" + vcf_id + " user_id=" + user_id + " msg_id=" + msg_id
               + " Type=" + Type + "]";
    }

}
