/*
 * Posts message-service requests over HTTP and turns each reply into a typed acknowledgement. Each
 * public method hands its request to action, which sends the request's JSON as a POST body to the
 * URL fixed at construction and returns the parsed reply body on HTTP 200. Every failure comes
 * back from action as a JSON object built by newError instead of being thrown, so the
 * acknowledgement constructors always receive a non-null object. Such failures include a non-200
 * status, a header-coded server error or an exception. Instances hold only the URL and open a
 * fresh connection per call.
 */
package com.pelrofen.tianshu.message;

import com.pelrofen.tianshu.TianShuAPI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAPI {
	/**
	 * Negative codes mark failures detected on the client side in action, which keeps them apart
	 * from HTTP status codes and header-supplied codes, both passed through as received.
	 */
	static public final int ERROR_UNKNONW = -999;
	static public final int ERROR_IO = -1;
	static public final int ERROR_JSON = -2;
	
	public static final int ERROR_TOKEN_NOT_ACCEPT = 105;
	public static final int ERROR_MSG_CHANNEL_NOT_REG = 401;
	public static final int ERROR_GET_RECV_MSG_NUM_NOT_CORRECT = 402;
	public static final int ERROR_GET_SEND_MSG_NUM_NOT_CORRECT = 412;
	public static final int ERROR_MSG_TOO_LONG = 413;

	/**
	 * These response headers are read only when the server answers 406 Not Acceptable, and they
	 * carry the server's own error code and message.
	 */
	private static final String HEADER_ERROR_CODE = "X-IS-Error-Code";
	private static final String HEADER_ERROR_MSG = "X-IS-Error-Msg";

	String mURL;

	/**
	 * Returns a new instance on every call, not a shared one.
	 */
	public static MessageAPI getInstance(String url) {
		return new MessageAPI(url);
	}
	
	public MessageAPI(String url) {
		this.mURL = url;
	}

	/**
	 * Like each public method below, sends the request through action and wraps whatever JSON
	 * comes back, so an error object from newError also ends up inside the acknowledgement.
	 */
	public MsgClientSendMsgReq.MsgClientSendMsgAck sendMessage(MsgClientSendMsgReq req) {
		JSONObject jsonAck = action(req);
		return new MsgClientSendMsgReq.MsgClientSendMsgAck(jsonAck);
	}

	public MsgClientGetRecvMsgReq.MsgClientGetRecvMsgAck getRecvMsgList(MsgClientGetRecvMsgReq req) {
		JSONObject jsonAck = action(req);
		return new MsgClientGetRecvMsgReq.MsgClientGetRecvMsgAck(jsonAck);
	}

	public MsgClientGetSendMsgReq.MsgClientGetSendMsgAck getSendMsgList(MsgClientGetSendMsgReq req) {
		JSONObject jsonAck = action(req);
		return new MsgClientGetSendMsgReq.MsgClientGetSendMsgAck(jsonAck);
	}

	public MsgClientQueryRecvMsgNumReq.MsgClientQueryRecvMsgNumAck queryRecvMsgNum(MsgClientQueryRecvMsgNumReq req) {
		JSONObject jsonAck = action(req);
		return new MsgClientQueryRecvMsgNumReq.MsgClientQueryRecvMsgNumAck(jsonAck);
	}

	public MsgClientQuerySendMsgNumReq.MsgClientQuerySendMsgNumAck querySendMsgNum(MsgClientQuerySendMsgNumReq req) {
		JSONObject jsonAck = action(req);
		return new MsgClientQuerySendMsgNumReq.MsgClientQuerySendMsgNumAck(jsonAck);
	}

	public MsgClientReadMsgReq.MsgClientReadMsgAck clientReadMsg(MsgClientReadMsgReq req) {
		JSONObject jsonAck = action(req);
		return new MsgClientReadMsgReq.MsgClientReadMsgAck(jsonAck);
	}

	public MsgUserReadMsgReq.MsgUserReadMsgAck userReadMsg(MsgUserReadMsgReq req) {
		JSONObject jsonAck = action(req);
		return new MsgUserReadMsgReq.MsgUserReadMsgAck(jsonAck);
	}

	public MsgGetArrivedStatusNotifyReq.MsgGetArrivedStatusNotifyAck getArrivedStatusNotify(MsgGetArrivedStatusNotifyReq req) {
		JSONObject jsonAck = action(req);
		return new MsgGetArrivedStatusNotifyReq.MsgGetArrivedStatusNotifyAck(jsonAck);
	}

	public MsgQueryArrivedStatusReq.MsgQueryArrivedStatusAck queryArrivedStatus(MsgQueryArrivedStatusReq req) {
		JSONObject jsonAck = action(req);
		return new MsgQueryArrivedStatusReq.MsgQueryArrivedStatusAck(jsonAck);
	}

	/**
	 * Opens a new connection for every call and always disconnects it in finally, whichever branch
	 * returns.
	 */
	JSONObject action(MsgReq msgReq) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mURL).openConnection();
			conn.setDoOutput(true);
			// Only the connect phase is bounded, at 20000 ms (20 seconds); no read timeout is set
			// here.
			conn.setConnectTimeout(20000);
			conn.setRequestMethod("POST");
			conn.connect();

			OutputStream os = conn.getOutputStream();
			// The body is the request's JSON text, encoded by getBytes() with the platform default
			// charset.
			os.write(msgReq.toJSONObject().toString().getBytes());
			os.flush();
			os.close();

			// getResponseCode blocks until the status line arrives.
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				String response = TianShuAPI.readContent(is);
				is.close();
				return new JSONObject(response);
			}

			else {
				// A 406 is treated as a structured server error. The code is taken from the header
				// and defaults to -1 when that header is absent or not an integer, and the message
				// may be null.
				if (code == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
					String errorMsg = conn.getHeaderField(HEADER_ERROR_MSG);
					int errorCode = conn.getHeaderFieldInt(HEADER_ERROR_CODE, -1);
					return newError(errorCode, errorMsg);
				}

				else {
					// Any other non-200 status, for example 500, is passed through as the error
					// code itself.
					return newError(code, "what the hell");
				}
			}
		} catch (UnknownHostException e) {
			// These four network failures are subclasses of IOException, so they must be caught
			// before it. All of them collapse to ERROR_UNKNONW with a fixed message.
			return newError(ERROR_UNKNONW, "what the hell");
		} catch (ConnectException e) {
			return newError(ERROR_UNKNONW, "what the hell");
		} catch (SocketTimeoutException e) {
			return newError(ERROR_UNKNONW, "what the hell");
		} catch (SSLException e) {
			return newError(ERROR_UNKNONW, "what the hell");
		} catch (IOException e) {
			e.printStackTrace();
			return newError(ERROR_IO, e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
			return newError(ERROR_JSON, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return newError(ERROR_UNKNONW, e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Builds the error JSON with keys error__code and error__msg. String.valueOf turns a null
	 * message into the text "null", so the msg key is always present, and if put throws, an empty
	 * object is returned instead.
	 */
	JSONObject newError(int code, String errorMsg) {
		try {
			JSONObject error = new JSONObject();
			error.put("error__code", code);
			error.put("error__msg", String.valueOf(errorMsg));
			return error;
		} catch (JSONException e) {
			e.printStackTrace();
			return new JSONObject();
		}
	}
}
