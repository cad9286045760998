/*
 * Response model for an AI audio transcription. data wraps a Task with id, title, creation time,
 * status, duration, engine name, audio link and an array of Transcription segments. Each segment
 * has a speaker, a display time string, its text, and start and end as doubles; toString prints
 * all five.
 */
package com.pelrofen.tianshu.ai;

import com.pelrofen.tianshu.base.ApiContent;
import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

public class AiAudioTranscriptionData extends ApiContent{

    public AiAudioTranscriptionData(JSONObject jsonObject) {
        super(jsonObject);
    }

    public Data data;

    public static class Data extends BaseJsonObj {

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
         *录音标题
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
         * 转写方式
         */
        public String transcription_engine;

        /**
         *录音转写
         */
        public Transcription[] audio_transcription;

        /**
         * 音频原文件链接
         */
        public String audio_url;
    }

    public static class Transcription extends BaseJsonObj{

        public Transcription(JSONObject jsonObject) {
            super(jsonObject);
        }

        /**
         * 说话人
         */
        public String speaker;

        /**
         * 时间
         */
        public String time;

        /**
         * 内容
         */
        public String content;

        /**
         * 片段开始时间
         */
        public double start;

        /**
         * 片段结束时间
         */
        public double end;

        @Override
        public String toString() {
            return "Transcription{" +
                    "speaker='" + speaker + '\'' +
                    ", time='" + time + '\'' +
                    ", content='" + content + '\'' +
                    ", start=" + start +
                    ", end=" + end +
                    '}';
        }
    }
}
