/*
 * Public, mutable pair of a long table id and a string, both given to its single constructor.
 */
package com.pelrofen.camcard.entity;

public class ModifyTaskHistoryEntity {
	public long messageTableId;
	public String historyMsgIdArray;
	
	public ModifyTaskHistoryEntity(long messageTableId, String historyMsgIdArray) {
		this.messageTableId = messageTableId;
		this.historyMsgIdArray = historyMsgIdArray;
	}
}
