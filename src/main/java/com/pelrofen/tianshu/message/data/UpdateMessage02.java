/*
 * Card update message with the same six fields as UpdateMessage01 plus notice and description. It
 * is built only from JSON.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 更新名片消息
 */
public class UpdateMessage02 extends BaseMessage {
    public String        vcf_id;
    public String        msg_id;
    public String        source_person_id;
    public String        source_type;
    public String        source_folder_name;
    public String        source_file_name;
    public String        notice;
    public String        description;
    
    public UpdateMessage02(JSONObject json) {
        super (json);
    }
    
    @Override
    public String toString () {
        // notice is printed before source_file_name, and description is not printed.
        return "[UpdateMessage02 vcf_id=" + vcf_id
               + " msg_id=" + msg_id
               + " source_person_id=" + source_person_id
               + " source_type=" + source_type
               + " source_folder_name=" + source_folder_name
               + " notice=" + notice
               + " source_file_name=" + source_file_name
               + " Type=" + Type + "]";
    }
}
