/*
 * Holds a task count and an operate time, built only from JSON; toString prints both but not Type.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/**
 * 后台任务数量消息
 */
public class TaskNumMessage extends BaseMessage {
    public int Task_num;
    public long Operate_time;
    
    public TaskNumMessage (JSONObject json) {
        super (json);
    }
    
    @Override
    public String toString () {
        return "TaskNumMessage [Task_num=" + Task_num + ",Operate_time="
               + Operate_time + "]";
    }
    
}
