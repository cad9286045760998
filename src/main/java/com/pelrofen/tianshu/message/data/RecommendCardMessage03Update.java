/*
 * Same four fields as RecommendCardMessage03, built only from JSON; toString likewise prints all
 * but description, plus Type.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 名片被推荐更新消息
 */
public class RecommendCardMessage03Update extends BaseMessage {
    public String        user_id;
    public String        msg_id;
    public String        vcf_id;
    public String        description;
    
    public RecommendCardMessage03Update (JSONObject json) {
        super (json);
    }

    @Override
    public String toString () {
        return "[vcf_id=" + vcf_id + " user_id=" + user_id + " msg_id=" + msg_id
               + " Type=" + Type + "]";
    }

}
