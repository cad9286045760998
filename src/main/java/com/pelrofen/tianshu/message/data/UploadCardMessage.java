/*
 * Holds uploader id, upload count, user name and create time, built only from JSON, with no
 * toString or getters.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 批量上传名片结束消息
 */
public class UploadCardMessage extends BaseMessage {

    public String upload_user_id;
    public int upload_num;
    public String user_name;
    public long create_time;
    
    public UploadCardMessage (JSONObject json) {
        super (json);
    }

}
