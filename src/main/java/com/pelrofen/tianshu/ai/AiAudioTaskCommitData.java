/*
 * Response model for committing an AI audio task: its nested data carries the task_id and an int
 * status, and both levels are built from a JSONObject.
 */
package com.pelrofen.tianshu.ai;

import com.pelrofen.tianshu.base.ApiContent;
import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

public class AiAudioTaskCommitData extends ApiContent{


    public AiAudioTaskCommitData(JSONObject jsonObject) {
        super(jsonObject);
    }

    public Data data;

    public static class Data extends BaseJsonObj{

        public Data(JSONObject jsonObject) {
            super(jsonObject);
        }

        /**
         *ai语音任务ID
         */
        public String task_id;

        /**
         *任务状态
         */
        public int status;

    }
}
