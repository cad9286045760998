/*
 * Flat JSON-built record of one AI audio task: id, title, example flag, creation time, status,
 * duration, keywords, full summary and audio path. Here audio_duration is a long, while the
 * summary and transcription Task types declare it as int.
 */
package com.pelrofen.tianshu.ai;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

public class AiAudioLog extends BaseJsonObj{

    public AiAudioLog(JSONObject jsonObject) {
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

    public int is_example_task;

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
    public long audio_duration;

    /**
     *ai关键词
     */
    public String[] keywords;

    /**
     * 完整的总结
     */
    public String full_summary;

    /**
     * 录音的路径
     */
    public String audio_url;
}
