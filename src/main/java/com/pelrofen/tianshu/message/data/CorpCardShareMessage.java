package com.pelrofen.tianshu.message.data;

import org.json.JSONObject;

/** Push message: a colleague shared a company card (its vcf file name) with the user. */
public class CorpCardShareMessage extends BaseMessage {
    public String FileName;
    public String Shared_From_Name;

    public CorpCardShareMessage(JSONObject json) {
        super(json);
    }

    public String getSharedFromName() {
        return Shared_From_Name;
    }
}
