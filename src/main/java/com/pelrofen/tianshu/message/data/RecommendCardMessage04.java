/*
 * Background recommendation with card id, message id, source person, type, folder and file, user
 * id and description. It is built only from JSON through the base class.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 后台推荐消息
 */
public class RecommendCardMessage04 extends BaseMessage {
    public String        vcf_id;
    public String        msg_id;
    public String        source_person_id;
    public String        source_type;
    public String        source_folder_name;
    public String        source_file_name;
    public String        user_id;
    public String        description;
    
    public RecommendCardMessage04(JSONObject json) {
        super (json);
    }
    
    @Override
    public String toString () {
        // user_id and description are not printed; the other six fields and Type are.
        return "[RecommendCardMessage04 vcf_id=" + vcf_id + " msg_id=" + msg_id
                + " source_person_id=" + source_person_id + " source_type="
                + source_type + " source_folder_name=" + source_folder_name
                + " source_file_name=" + source_file_name + " Type=" + Type + "]";
    }
}
