/*
 * Talks to a scanner service over a WebSocket whose frames pass through a FrameWrapper built with
 * an AESCryptor. The constructor parses a "host:port" address and connects at once. open() then
 * sends a ConnectReq of type 301, and close() sends a bare type-302 message before closing the
 * socket. Each incoming frame is parsed as JSON, and its type picks ConnectAck, ScanStatus,
 * ServiceStatus or a plain CommonMsg, which goes to the ScannerCallback; JSON that fails to parse
 * is reported as error -3.
 */
package com.pelrofen.camcard.scanner;

import com.pelrofen.log4a.Logger;
import app.websocket.FrameWrapper;
import app.websocket.WebSocketClient;

import com.pelrofen.tianshu.base.BaseJsonObj;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannerAPI implements WebSocketClient.WebSocketListener {
	WebSocketClient connection;
	ScannerCallback callback;
	boolean enabled = true;

	/**
	 * The null check on cb runs before the address check, so a null callback throws even when the
	 * address is empty; an empty or null address returns early and leaves connection and callback
	 * null.
	 */
	public ScannerAPI(ScannerCallback cb, String address) {
		if (cb == null)
			throw new NullPointerException("Callback can not be null");
		if (address == null || address.equals("")) {
			Logger.LOGD("ScannerAPI", "scanmsgapi is null");
			return;
		}
		callback = cb;
		String host = "";
		int port = 0;
		int colonIndex = address.lastIndexOf(":");
		if ( colonIndex > 0) {
			host = address.substring(0,colonIndex);
			port = parsePort(address.substring(colonIndex+1));
		}
		Logger.LOGD("ScannerAPI", "host-->" + host + " port-->" + port);
		connection = new WebSocketClient(host, port);
		// The listener and wrapper are set before connect(), so every frame from the first one on
		// is delivered here and passes through the cryptor.
		connection.setCallback(this);
		connection.setWrapper(new FrameWrapper(new AESCryptor(), null));
		connection.connect();
	}
	/**
	 * Returns 0 for text that is not an integer, e.g. "80a", after printing the stack trace.
	 */
	private int parsePort(String str) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static interface ScannerCallback {
		public void onOpen(ConnectAck msg);

		public void onMessage(CommonMsg msg);

		public void onError(int err);

		public void onClose();
	}

	/**
	 * Reply to open(); error holds one of the OPEN_* codes below, and 0 means the connection was
	 * accepted.
	 */
	public static class ConnectAck extends CommonMsg {
		// 0 open success
		public static final int OPEN_SUCCESS = 0;
		// 1 opening is error protocol error
		public static final int OPEN_PROTOCOL_ERROR = 1;
		// 2 opening is error, no this device id
		public static final int OPEN_NO_THIS_DEVICE = 2;
		// 3 opening is error, this device is using by others
		public static final int OPEN_DEVICE_IS_USING_BY_OTHERS = 3;
		// 4 opening is error, the corpid is not correct
		public static final int OPEN_CORP_ID_IS_NOT_CORRECT = 4;
		// 5 opening is error, the corp account no scanner service
		public static final int OPEN_CORP_ACCOUNT_NO_SCANNER_SERVICE = 5;

		public int error;
		public String user_name;

		public ConnectAck(JSONObject jsonObject) {
			super(jsonObject);
		}
	}

	/**
	 * Base of every message; type is the dispatch key that onMessage reads.
	 */
	public static class CommonMsg extends BaseJsonObj {
		// 401: connect ack
		public static final int TYPE_CONNECT_ACk = 401;
		// 403: scan status
		public static final int TYPE_SCAN_STATUS = 403;
		// 404: service status
		public static final int TYPE_SERVICE_STATUS = 404;

		public int type;

		public CommonMsg(JSONObject jsonObject) {
			super(jsonObject);
		}

		/**
		 * Builds an outgoing message with no JSON source and only a type, as close() does with
		 * 302.
		 */
		public CommonMsg(int type) {
			super(null);
			this.type = type;
		}
	}

	public static class ServiceStatus extends CommonMsg {

		public ServiceStatus(JSONObject jsonObject) {
			super(jsonObject);
		}

		public static final int SERVICE_STATUS_EVENT_TYPE_PC_OFFLINE = 1;
		public static final int SERVICE_STATUS_EVENT_TYPE_TIMED_OUT = 2;
		public static final int SERVICE_STATUS_EVENT_TYPE_NO_CARD_COUNT = 3;
		public static final int SERVICE_STATUS_EVENT_TYPE_PC_READY_UPLOAD_CARD = 4;
		public static final int SERVICE_STATUS_EVENT_TYPE_PC_RESPONSE_MOBILE_TO_BE_READY = 5;
		public static final int SERVICE_STATUS_EVENT_TYPE_SCANNER_SCANING_START = 6;
		public static final int SERVICE_STATUS_EVENT_TYPE_SCANNER_CLOSE_CONNECTION = 7;
		public static final int SERVICE_STATUS_EVENT_TYPE_SCANNER_SELF_ERROR = 8;
		public static final int SERVICE_STATUS_EVENT_TYPE_SCANNER_SELF_RECOVERY = 9;
		public static final int SERVICE_STATUS_EVENT_TYPE_PC_ONLINE = 10;
		public static final int SERVICE_STATUS_EVENT_TYPE_SCANNER_TRIM_ERROR = 11;

		public int event_type;
	}

	public static class ScanStatus extends CommonMsg {

		public ScanStatus(JSONObject jsonObject) {
			super(jsonObject);
		}

		public int scaned_num;
		public int upload_num;
		public String thumbnail_url;
		public String uid_mobile;
	}

	public static class ConnectReq extends CommonMsg {

		public ConnectReq(JSONObject jsonObject) {
			super(jsonObject);
		}

		public static final String PRODUCT_NAME_CAMCARD = "CamCard";
		public static final String PRODUCT_NAME_CAMCARD_BUSINESS = "CamCard_Business";

		public String sid;
		public int cid;
		public int uid_mobile;
		public String token;
		public String sync_api;
		public String account;
		public String user_name;
		public String product;

		/**
		 * Outgoing request built by open(); it sets type to 301, the same value as
		 * ScannerAPI.TYPE_CONNECT.
		 */
		public ConnectReq(String sid, int cid, int uid, String token,
				String syncapi, String account, String username, String product) {
			super(null);
			this.sid = sid;
			this.cid = cid;
			this.uid_mobile = uid;
			this.token = token;
			this.sync_api = syncapi;
			this.account = account;
			this.user_name = username;
			this.product = product;
			// connect request
			this.type = 301;
		}

		/**
		 * Groups the ConnectReq fields other than sid and type.
		 */
		public static class ConnectReqParams {
			public int cid;
			public int uid_mobile;
			public String token;
			public String sync_api;
			public String account;
			public String user_name;
			public String product;

			public ConnectReqParams(int cid, int uid, String token,
					String syncapi, String account, String username,
					String product) {
				this.cid = cid;
				this.uid_mobile = uid;
				this.token = token;
				this.sync_api = syncapi;
				this.account = account;
				this.user_name = username;
				this.product = product;
			}
		}
	}

	/**
	 * Types of outgoing messages; incoming ones use the 40x values in CommonMsg.
	 */
	public final int TYPE_CONNECT = 301;
	public final int TYPE_CLOSE = 302;

	/**
	 * Sends the close message before closing; a send failure is printed, and closing still
	 * proceeds.
	 */
	public void close() {
		try {
			CommonMsg msg = new CommonMsg(TYPE_CLOSE);
			JSONObject jsonObject = msg.toJSONObject();
			connection.send(jsonObject.toString().getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		connection.close(false);
	}

	/**
	 * Sends through connection, so it needs a constructor call with a valid address. Any exception
	 * while building or sending is printed and swallowed, so nothing is returned; the reply
	 * arrives through callback.onOpen when a type-401 message comes in.
	 */
	public void open(String sid, int cid, int uid, String token,
			String syncapi, String account, String username, String product) {
		try {
			ConnectReq req = new ConnectReq(sid, cid, uid, token, syncapi,
					account, username, product);
			JSONObject jsonObject = req.toJSONObject();
			connection.send(jsonObject.toString().getBytes());
			Logger.LOGD("ScannerAPI", "open-->" + jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing on connect; the ConnectReq goes out only when the caller invokes open().
	 */
	@Override
	public void onConnect() {

	}

	@Override
	public void onMessage(ByteBuffer bytes) {
		try {
			// Decodes the whole backing array with the platform charset. It then reads type
			// through a plain CommonMsg before building the specific subclass from the same
			// JSONObject.
			JSONObject jsonObject = new JSONObject(new String(bytes.array()));
			CommonMsg comMsg = new CommonMsg(jsonObject);
			switch (comMsg.type) {
			case CommonMsg.TYPE_CONNECT_ACk:
				if (callback != null)
					callback.onOpen(new ConnectAck(jsonObject));
				break;
			case CommonMsg.TYPE_SCAN_STATUS:
				if (callback != null)
					callback.onMessage(new ScanStatus(jsonObject));
				break;
			case CommonMsg.TYPE_SERVICE_STATUS:
				if (callback != null)
					callback.onMessage(new ServiceStatus(jsonObject));
				break;
			// Types not listed above reach the callback as the plain CommonMsg.
			default:
				if (callback != null)
					callback.onMessage(comMsg);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Unparseable frames use -3 and take the same path as socket errors.
			onError(-3);
		}
	}

	@Override
	public void onClose() {
		if (callback != null)
			callback.onClose();
	}

	/**
	 * Parse failures in onMessage also land here, so the callback sees socket and JSON errors
	 * through one method.
	 */
	@Override
	public void onError(int err) {
		if (callback != null)
			callback.onError(err);
	}
}
