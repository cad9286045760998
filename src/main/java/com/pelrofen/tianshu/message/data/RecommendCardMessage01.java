/*
 * Recommended-card message with card id, message id, source person, type, folder and file, user id
 * and description. It is built only from JSON through the base class.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 推荐名片消息
 */
public class RecommendCardMessage01 extends BaseMessage {
    public String        vcf_id;
    public String        msg_id;
    public String        source_person_id;
    public String        source_type;
    public String        source_folder_name;
    public String        source_file_name;
    public String        user_id;
    public String        description;

    public RecommendCardMessage01 (JSONObject json) {
        super (json);
    }

    @Override
    public String toString () {
        // Every field except description appears in the text, followed by Type.
        return "[RecommendCardMessage01 vcf_id=" + vcf_id + " msg_id=" + msg_id
                + " source_person_id=" + source_person_id + " source_type="
                + source_type + " source_folder_name=" + source_folder_name
                + " source_file_name=" + source_file_name +  " user_id="
                + user_id + " Type=" + Type + "]";
    }
}
