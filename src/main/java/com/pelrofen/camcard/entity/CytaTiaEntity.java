/*
 * Serializable record pairing a token, mode, user id, message type and id, processing status and
 * profile key, with all fields public.
 */
package com.pelrofen.camcard.entity;

import java.io.Serializable;

public class CytaTiaEntity implements Serializable {
	private static final long serialVersionUID = -727208229357507778L;
	public String exchange_token;
	public int mode;
	public String userId;
	public int msg_type;
	public String msg_id;
	/**
	 * Defaults to 0, and only the seven-argument constructor sets it to another value.
	 */
	public int process_status = 0;
	public String profileKey;
	
	/**
	 * Leaves process_status at its default of 0.
	 */
	public CytaTiaEntity(String exchange_token,int mode,String userId,int msg_type,String msg_id,String profileKey) {
		this.exchange_token = exchange_token;
		this.mode = mode;
		this.userId = userId;
		this.msg_type = msg_type;
		this.msg_id = msg_id;
		this.profileKey = profileKey;
	}
	public CytaTiaEntity(String exchange_token,int mode,String userId,int msg_type,String msg_id,int process_status,String profileKey) {
		this.exchange_token = exchange_token;
		this.mode = mode;
		this.userId = userId;
		this.msg_type = msg_type;
		this.msg_id = msg_id;
		this.process_status = process_status;
		this.profileKey = profileKey;
	}

}
