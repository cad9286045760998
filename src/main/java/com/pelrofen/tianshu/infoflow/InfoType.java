package com.pelrofen.tianshu.infoflow;

import com.pelrofen.tianshu.imhttp.BaseJsonObj;

import org.json.JSONObject;

/**
 * One entry of the info-flow type list (InfoTypeList.data), filled by name from its JSON.
 */
public class InfoType extends BaseJsonObj {
	private static final long serialVersionUID = 1L;

	public InfoType(JSONObject jsonObj) {
		super(jsonObj);
	}
}
