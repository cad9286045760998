/*
 * Abstract base for chat messages: it holds the shared header (sender, recipient uid or group id
 * or email, time, message id) on top of BaseJsonObj. The header is filled by the constructors or
 * by the setHeader overloads, which cover three cases: a private message addressed by uid, a group
 * message addressed by group id, and a message addressed by email. The email case stores the email
 * and then delegates to the uid form with to_uid 0. parseInternal reads "type" and builds the
 * matching subclass; two of those types are only recognised once setMsgVersion has raised the
 * shared static version level, and any other type becomes an UnknowMsg.
 */
package com.pelrofen.tianshu.imhttp;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractMessge extends BaseJsonObj {
	private static final long serialVersionUID = -5048243689176607474L;
	
	/**
	 * Compared with mSupportVersion in parseInternal using >=, so level 1 enables InfoFlowMsg and
	 * level 2 enables both InfoFlowMsg and ShareCardMsg.
	 */
	public static int MSG_VERSION_0 = 0;
	public static int MSG_VERSION_1 = 1;
	public static int MSG_VERSION_2 = 2;
	
	public int type;

	/** 发送人uid */
	public int from_uid;
	/** 发送人名称 */
	public String from_name;
	/** 发送人公司，可选 */
	public String from_company;
	/** 发送人职位，可选 */
	public String from_position;
	/** 私信接受方uid */
	public int to_uid;
	/** 私信接受方名称 */
	public String to_name;
	/** 消息时间 */
	public long time;

	/** 消息id */
	public String msg_id;

	/**
	 * 私信：即对方email
	 */
	public String email;
	/**
	 * 群信：接受方群id
	 */
	public String to_gid;

	/**
	 * Short form for a uid-addressed header, and it always resets from_company and from_position
	 * to null, even if they held values before.
	 */
	public void setHeader(int from_uid, String from_name, int to_uid, String to_name, long time, String msg_id) {
		setHeader(from_uid, from_name, to_uid, to_name, time, msg_id, null, null);
	}

	public AbstractMessge(int type, int from_uid, String from_name, int to_uid, String to_name, long time, String msg_id) {
		this(type, from_uid, from_name, to_uid, to_name, time, msg_id, null, null);
	}

	public void setHeader(int from_uid, String from_name, int to_uid, String to_name, long time, String msg_id,
			String from_company, String from_position) {
		this.from_uid = from_uid;
		this.from_name = from_name;
		this.to_uid = to_uid;
		this.to_name = to_name;
		this.time = time;
		this.msg_id = msg_id;
		this.from_company = from_company;
		this.from_position = from_position;
	}

	public AbstractMessge(int type, int from_uid, String from_name, int to_uid, String to_name, long time, String msg_id,
			String from_company, String from_position) {
		// No JSON is passed to the base, so every header field here comes from the arguments;
		// to_gid and email stay unset.
		super(null);
		this.type = type;
		this.from_uid = from_uid;
		this.from_name = from_name;
		this.to_uid = to_uid;
		this.to_name = to_name;
		this.time = time;
		this.msg_id = msg_id;
		this.from_company = from_company;
		this.from_position = from_position;
	}

	/**
	 * Group form: only to_gid is written as the target, so to_uid, to_name and email keep whatever
	 * they held before.
	 */
	public void setHeader(int from_uid, String from_name, String to_gid, long time, String msg_id) {
		setHeader(from_uid, from_name, to_gid, time, msg_id, null, null);
	}

	public void setHeader(int from_uid, String from_name, String to_gid, long time, String msg_id, String from_company,
			String from_position) {
		this.from_uid = from_uid;
		this.from_name = from_name;
		this.to_gid = to_gid;
		this.time = time;
		this.msg_id = msg_id;
		this.from_company = from_company;
		this.from_position = from_position;
	}

	public void setHeader(int from_uid, String from_name, String email, String to_name, long time, String msg_id) {
		setHeader(from_uid, from_name, email, to_name, time, msg_id, null, null);
	}

	/**
	 * The email is stored first, then the uid form runs with to_uid 0, so any earlier to_uid is
	 * cleared.
	 */
	public void setHeader(int from_uid, String from_name, String email, String to_name, long time, String msg_id,
			String from_company, String from_position) {
		this.email = email;
		this.setHeader(from_uid, from_name, 0, to_name, time, msg_id, from_company, from_position);
	}

	public AbstractMessge(JSONObject jsonObj) {
		super(jsonObj);
	}

	/**
	 * getInt throws JSONException when "type" is missing or not an integer. Example: with the
	 * version level at 0, type 11 yields UnknowMsg; after setMsgVersion(1) it yields InfoFlowMsg,
	 * while type 12 still needs level 2.
	 */
	public static AbstractMessge parseInternal(JSONObject json) throws JSONException {
		int type = json.getInt("type");

		if (type == 0)
			return new TextMsg(json);

		if (type == 2)
			return new CardMsg(json);

		if (type == 1)
			return new FileMsg(json);

		if (type == 3)
			return new AudioMsg(json);

		if (type == LinkMsg.TYPE)
			return new LinkMsg(json);
		
		if (type == SharedLinkMsg.TYPE) 
			return new SharedLinkMsg(json);
		
		if(type == InfoFlowMsg.TYPE && mSupportVersion >= MSG_VERSION_1)
			return new InfoFlowMsg(json);
		
		if (type == ShareCardMsg.TYPE && mSupportVersion >= MSG_VERSION_2) {
			return new ShareCardMsg(json);	
		}

		return new UnknowMsg(json);
	}

	/**
	 * Starts at level 0, so until setMsgVersion is called only the unversioned types are parsed
	 * into their own classes.
	 */
	private static int mSupportVersion = MSG_VERSION_0;
	public static void setMsgVersion(int supportVersion) {
		mSupportVersion = supportVersion;
	}
}
