/*
 * API response model for the AI audio quota. Its data holds the remaining quota, int flags such as
 * is_credited and can_create_ai_audio_task, explanatory text, a questionnaire link, and the type
 * of the low-quota dialog. An ExportRemainTimes object counts the remaining transcription, summary
 * and raw-audio exports.
 */
package com.pelrofen.tianshu.ai;

import com.pelrofen.tianshu.base.ApiContent;
import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

public class AiAudioQuotaData extends ApiContent {

    public AiAudioQuotaData(JSONObject jsonObject) {
        super(jsonObject);
    }

    public Data data;

    public static class Data extends BaseJsonObj{

        public Data(JSONObject jsonObject) {
            super(jsonObject);
        }

        /**
         * AI剩余额度
         */
        public int remain_quota;


        /**
         * 用户是否赠送过通融额度
         */
        public int is_credited;

        /**
         * AI剩余额度说明
         */
        public String text;

        /**
         * 用户是否可以创建AI任务
         */
        public int can_create_ai_audio_task;

        public String questionnaire_link;

        /**
         * 剩余额度不足弹窗的类型
         */
        public int quota_not_enough_type;

        /**
         * 剩余导出次数
         */
        public ExportRemainTimes export_remain_times;

        /**
         * 创建音频是否超出上限
         */
        public int audio_import_limit_exceeded;
    }

    public static class ExportRemainTimes extends BaseJsonObj{

        public ExportRemainTimes(JSONObject jsonObject) {
            super(jsonObject);
        }

        /**
         * 用户剩余AI转写的额度
         */
        public int ai_transcription;

        /**
         * 用户剩余AI总结的额度
         */
        public int ai_transcription_summary;

        /**
         * 用户剩余导出音频原文件的额度
         */
        public int audio;

    }

}
