/*
 * Card update message without a card id, holding message id and source person, type, folder and
 * file. It is built only from JSON through the base class.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 更新名片消息
 */
public class UpdateMessage03 extends BaseMessage {
    public String        msg_id;
    public String        source_person_id;
    public String        source_type;
    public String        source_folder_name;
    public String        source_file_name;
    
    public UpdateMessage03(JSONObject json) {
        super (json);
    }
    
    @Override
    public String toString () {
        // The file name comes first in the text, ahead of msg_id, and Type comes last.
        return "[UpdateMessage03 source_file_name=" + source_file_name
               + " msg_id=" + msg_id
               + " source_person_id=" + source_person_id
               + " source_type=" + source_type
               + " source_folder_name=" + source_folder_name
               + " Type=" + Type + "]";
    }
}
