/*
 * Carries the image data and image URL of a save-image action, as read by the superclass from
 * JSON.
 */
package com.pelrofen.jsjson;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

public class ActionSaveImageData extends BaseJsonObj {
    public String image_data;
    public String image_url;

    public ActionSaveImageData(JSONObject json) {
        super(json);
    }
}
