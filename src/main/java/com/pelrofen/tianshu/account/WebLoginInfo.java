/*
 * JSON-built model of web login settings: three int fields about call notifications and two nested
 * objects. CallNotificationInfo holds an is_allowed flag with accessors. AudioTranscriptionInfo
 * holds per-file size and audio duration limits.
 */
package com.pelrofen.tianshu.account;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

public class WebLoginInfo extends BaseJsonObj {
    public WebLoginInfo(JSONObject json) {
        super(json);
    }

    public int show_call_notification_match;

    public int show_call_notification_pop;

    public int call_notification_match_count;

    public static class CallNotificationInfo extends BaseJsonObj {
        public CallNotificationInfo(JSONObject json) {
            super(json);
        }

        public int is_allowed;

        public int getIs_allowed() {
            return is_allowed;
        }

        public void setIs_allowed(int is_allowed) {
            this.is_allowed = is_allowed;
        }
    }

    /**
     * The public field and its getter and setter share one reference. Unlike LoginInfo's APIList,
     * the constructor sets no default, so getCall_notification_info may return null.
     */
    public CallNotificationInfo call_notification_info;

    public CallNotificationInfo getCall_notification_info() {
        return call_notification_info;
    }

    public void setCall_notification_info(CallNotificationInfo call_notification_info) {
        this.call_notification_info = call_notification_info;
    }

    public static class AudioTranscriptionInfo extends BaseJsonObj {
        public AudioTranscriptionInfo(JSONObject json) {
            super(json);
        }

        /**
         * 单个文件大小限制
         */
        public int file_size_limit;

        /**
         * 单个音频时长限制
         */
        public int audio_duration_limit;
    }

    /**
     * Has no accessor; callers read the public field, which also gets no default, so it must be
     * checked for null.
     */
    public AudioTranscriptionInfo audio_transcription;

}
