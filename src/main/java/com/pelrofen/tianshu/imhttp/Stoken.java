/*
 * Common server response holding a ret code, time, stoken string and err text; subclasses add
 * their payloads. The RET_ constants list known codes, and isSuccess treats only 0 and 1 as
 * success. newStoken builds one with no stoken, and getStoken copies just ret, stoken and time
 * into a fresh plain Stoken.
 */
package com.pelrofen.tianshu.imhttp;

import org.json.JSONObject;

public class Stoken extends BaseJsonObj {
	
	public static final int RET_OK             = 0;
	public static final int RET_WAIT_FOR_CENSOR = 1;   // 名片需要审核
	public static final int RET_EXCHANGE_SELF = 120;
	public static final int RET_PRIVATE_GROUP = 124;    // 对方禁止加群
	public static final int RET_GROUP_DISBAND= 101;    // 群已经解散
	public static final int RET_GROUPMEMBER_BE_DELETE = 102;    // 被删除
	public static final int RET_GROUPMEMBER_QUIT = 103;    // 已经退出了该群
	public static final int RET_NO_PERMISSION = 104;    // 没有权限 对方可能已经禁止你加群了
	public static final int RET_GROUPMEMBER_NUM_LIMITE= 105;    // 超过群 人数限制
	
	public static final int RET_GROUPMEMBER_NO_ACCEPT = 106;    // 群不允许加群
	public static final int RET_UNDEFINED_TYPE = 107;    // 该申请类型没有定义
	public static final int RET_GROUP_NO_MASTER = 108;    // no master
	public static final int RET_GROUP_REMOVE_MASTER = 109;    // cannt remove master
	public static final int RET_UNINVITATION = 110;    // no invitation
	public static final int RET_NOT_GROUPMEMBER = 111;    // not gorup member
	public static final int RET_GROUP_NO_EXIST = 112;    // 群不存在
	public static final int RET_IS_IN_BLACKLIST = 113;//把你加入了黑名单
	public static final int RET_GLINK_IS_INVALID = 5500;//glink过期或无效
	public static final int RET_ERROR_JSON_EXCEPTION = -998;
	public static final int RET_NO_NETWORK      = -999; 
	public static final int RET_SERVER_ERROR   = 500; 
	public int ret;
	public long time;
	public String stoken;
	public String err;

	public Stoken(JSONObject jsonObj) {
		super(jsonObj);
	}

	public Stoken(int ret, String stoken, long time) {
		super(null);
		this.ret = ret;
		this.stoken = stoken;
		this.time = time;
	}

	/**
	 * stoken is left null; only the code and time are kept.
	 */
	public static Stoken newStoken(int ret, long time) {
		return new Stoken(ret, null, time);
	}

	/**
	 * The copy is a plain Stoken, so err and any subclass fields such as data are not carried
	 * over.
	 */
	public Stoken getStoken() {
		return new Stoken(ret, stoken, time);
	}
	
	
	/**
	 * RET_WAIT_FOR_CENSOR counts as success, so a pending review passes; every other code,
	 * including 500 and the negative ones, is failure.
	 */
	public boolean isSuccess() {
		return ret == RET_OK || ret == RET_WAIT_FOR_CENSOR;
	}
}
