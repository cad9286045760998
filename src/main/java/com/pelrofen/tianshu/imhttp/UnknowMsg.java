package com.pelrofen.tianshu.imhttp;

import org.json.JSONObject;

/**
 * A message whose type this version does not know, or whose type the message version still
 * hides; it keeps only the common header fields.
 */
public class UnknowMsg extends AbstractMessge {
	private static final long serialVersionUID = 1L;

	public UnknowMsg(JSONObject jsonObj) {
		super(jsonObj);
	}
}
