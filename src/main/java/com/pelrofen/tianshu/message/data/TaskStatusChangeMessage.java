/*
 * Task status change with title, task id, an int action, operator, operate time, related card and
 * name, and an expiry time. It is built only from JSON through the base class.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 任务状态消息
 */
public class TaskStatusChangeMessage extends BaseMessage {
    public String Title;
    public long Task_id;
    public int Action;
    public String Operator;
    public long Operate_time;
    public String Related_card;
    public String Related_card_name;
    public long Expire_time;
    
    public TaskStatusChangeMessage (JSONObject json) {
        super (json);
    }
    
    @Override
    public String toString () {
        // Expire_time and Type are left out of this text.
        return "TaskStatusChangeMessage [Task_id=" + Task_id + ", Title="
               + Title + ", Action=" + Action + ", Operator=" + Operator
               + ", Operate_time=" + Operate_time + ", Related_card="
               + Related_card + ", Related_card_name=" + Related_card_name
               + "]";
    }
    
}
