/*
 * Job change notice for a card: card id and name, company, old and new position, effective time
 * and change id. It is built only from JSON through the base class, and toString prints every
 * field plus Type.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 个人换工作消息
 */
public class PersonalChangeMessage extends BaseMessage {
    public String Card;
    public String Card_name;
    public String Company;
    public String Ori_position;
    public String Cur_position;
    public long Effect_time;
    public String Change_id;
    
    public PersonalChangeMessage (JSONObject json) {
        super (json);
    }
    
    @Override
    public String toString () {
        return "PersonalChangeMessage [Card=" + Card + ", Card_name="
               + Card_name + ", Company=" + Company + ", Ori_position="
               + Ori_position + ", Cur_position=" + Cur_position
               + ", Effect_time=" + Effect_time + ", Change_id=" + Change_id
               + ", Type=" + Type + "]";
    }
}
