/*
 * Card update message with card id, message id and source person, type, folder and file name. It
 * is built only from JSON through the base class.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 更新名片消息
 */
public class UpdateMessage01 extends BaseMessage {
    public String        vcf_id;
    public String        msg_id;
    public String        source_person_id;
    public String        source_type;
    public String        source_folder_name;
    public String        source_file_name;
    
    public UpdateMessage01(JSONObject json) {
        super (json);
    }

    @Override
    public String toString () {
        // source_file_name is printed under the label file_name, after the folder and before Type.
        return "[UpdateMessage01 vcf_id=" + vcf_id
               + " msg_id=" + msg_id
               + " source_person_id=" + source_person_id
               + " source_type=" + source_type
               + " source_folder_name=" + source_folder_name
               + " file_name=" + source_file_name
               + " Type=" + Type + "]";
    }
}
