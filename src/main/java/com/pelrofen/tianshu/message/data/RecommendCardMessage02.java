/*
 * Recommendation update holding source person, type, folder and file, user id, description and
 * message id, with no card id. It is built only from JSON.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 推荐更新名片消息
 */
public class RecommendCardMessage02 extends BaseMessage {
    public String        source_person_id;
    public String        source_type;
    public String        source_folder_name;
    public String        source_file_name;
    public String        user_id;
    public String        description;
    public String        msg_id;

    public RecommendCardMessage02 (JSONObject json) {
        super (json);
    }

    @Override
    public String toString () {
        // The text is labelled RecommendCardBaseMessage02, and description is the one field it
        // leaves out.
        return "[RecommendCardBaseMessage02 source_file_name="
               + source_file_name + " user_id=" + user_id + " msg_id=" + msg_id
               + " source_person_id=" + source_person_id + " source_type="
               + source_type + " source_folder_name=" + source_folder_name
               + " Type=" + Type + "]";
    }
}
