/*
 * JSON-backed recognition result holding an audio id and URL, a summary, a note id and a status;
 * BaseMessage.parse builds it for Type 73.
 */
package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

public class AIRecognizeResultMessage extends BaseMessage {
    public String audio_id;
    public String audio_url;
    public String summary_info;
    public String note_id;
    public int status;
    public AIRecognizeResultMessage(JSONObject json) {
        super(json);
    }
}
