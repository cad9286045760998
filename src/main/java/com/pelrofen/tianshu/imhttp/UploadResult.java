/*
 * Upload response that extends Stoken and adds a data block holding the stored file_name; a
 * code-only result passes null and 0 for the other Stoken values.
 */
package com.pelrofen.tianshu.imhttp;

import org.json.JSONObject;

public class UploadResult extends Stoken {

    public UploadResult(int code) {
        super(code, null, 0L);
    }

    public UploadResult(JSONObject json) {
        super(json);
    }

    public FileName data;

    public static class FileName extends BaseJsonObj {
        public String file_name;

        public FileName(JSONObject json) {
            super(json);
        }
    }
}
