/*
 * Serializable record of one shared corporate card message: who shared it, the shared name, the
 * file, the message id and two further strings, all public.
 */
package com.pelrofen.camcard.entity;

import java.io.Serializable;

public class CorpCardShareEntity implements Serializable {
	private static final long serialVersionUID = 4259098700925533649L;
	public String SharedFromName;
	public String SharedName;
	public String FileName;
	public String msg_id;
	public String angel;
	public String templateId;
	/**
	 * The argument order differs from the field order: sharedName comes after msg_id.
	 */
	public CorpCardShareEntity(String sharedFromName, String fileName,
			String msg_id, String sharedName, String angel, String templateId) {
		super();
		SharedFromName = sharedFromName;
		FileName = fileName;
		this.msg_id = msg_id;
		SharedName = sharedName;
		this.angel = angel;
		this.templateId = templateId;
	}
	
	
}
