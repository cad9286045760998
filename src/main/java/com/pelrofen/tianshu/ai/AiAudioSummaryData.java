/*
 * API response for one AI summary task: data wraps a Task with id, title, creation time, status,
 * duration, summary text, the quota left for regenerating, and the audio link. This Task is a
 * separate type from the one in AiAudioTranscriptionData, though several field names match.
 */
package com.pelrofen.tianshu.ai;

import com.pelrofen.tianshu.base.ApiContent;
import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

public class AiAudioSummaryData extends ApiContent {

    public AiAudioSummaryData(JSONObject jsonObject) {
        super(jsonObject);
    }

    public Data data;

    public static class Data extends BaseJsonObj{

        public Data(JSONObject jsonObject) {
            super(jsonObject);
        }
        public Task task;
    }

    public static class Task extends BaseJsonObj{

        public Task(JSONObject jsonObject) {
            super(jsonObject);
        }
        /**
         *任务id
         */
        public String task_id;

        /**
         *ai总结标题
         */
        public String title;

        /**
         *创建时间（时间戳）
         */
        public long create_time;

        /**
         *任务状态
         */
        public int status;

        /**
         *录音时长
         */
        public int audio_duration;

        /**
         *ai摘要
         */
        public String ai_summary;

        /**
         * 可重摘要的剩余额度
         */
        public int regenerate_ai_summary_remain_quota;

        /**
         * 音频原文件链接
         */
        public String audio_url;
    }
}
