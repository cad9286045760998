/*
 * Sends message-service requests over HTTP while tracking every open connection in a static list,
 * so disConnectAll can abort them from another thread. Each public request method calls action.
 * action resolves the target URL through the callback when one is set, registers the connection
 * and posts the request JSON, then removes and disconnects the connection in finally. Failures are
 * returned as error JSON from newError rather than thrown, and timeouts and SSL errors get their
 * own codes. getInstance hands out one lazily created instance, and a thread wrapping this object
 * is created at construction and started by startListen.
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
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageModule implements Runnable{
	static public final int ERROR_UNKNONW = -999;
	static public final int ERROR_IO = -1;
	static public final int ERROR_JSON = -2;
	/**
	 * The codes -3 and -4 let callers tell a socket timeout and an SSL failure apart from the
	 * generic ERROR_UNKNONW, which still covers unknown hosts and refused connections.
	 */
	static public final int ERROR_SOCKETTIMEOUT = -3;
	static public final int ERROR_SSLException = -4;
	
	public static final int ERROR_TOKEN_NOT_ACCEPT = 105;
	public static final int ERROR_MSG_CHANNEL_NOT_REG = 401;
	public static final int ERROR_GET_RECV_MSG_NUM_NOT_CORRECT = 402;
	public static final int ERROR_GET_SEND_MSG_NUM_NOT_CORRECT = 412;
	public static final int ERROR_MSG_TOO_LONG = 413;
	
	private static final String HEADER_ERROR_CODE = "X-IS-Error-Code";
	private static final String HEADER_ERROR_MSG = "X-IS-Error-Msg";
	/**
	 * Within this class only getUrl is called, with argument 0, from getURL.
	 */
	public interface MessageCallback {
		
		boolean onError(int errorCode, String errorMsg);
		
		void onMessageReceive(MsgAck msgResponse);
		
		void onSaveCurrentMsgNum(String msgChannelID, int currentMsgNum);
		
		int getLocalMsgNum(String msgChannelID);

		void debug(String log, Throwable t);

		String getToken(boolean refresh);
		String getUrl(int statusCode);
	}
	
	String mChannel;
	
	Thread mThread;
	
	boolean running = false;
	
	MessageCallback mMessageCallback;
	
	String mURL;

	/**
	 * Singleton slot filled by getInstance.
	 */
	static MessageModule mInstanceMessageModule = null;
	/**
	 * Shared by all instances and guarded by synchronizing on the list itself. action adds each
	 * connection before using it and removes it in finally, so the list holds only in-flight
	 * requests.
	 */
	static ArrayList<HttpURLConnection> connections = new ArrayList<HttpURLConnection>();

	/**
	 * Closes the response stream and disconnects every tracked connection. An exception on one is
	 * printed and the loop goes on, and the list is emptied.
	 */
	public static void disConnectAll(){
		ArrayList<HttpURLConnection> snapshot;
		// Only the copy and clear happen under the lock, and the blocking stream and disconnect
		// calls run on the copy afterwards. This way an action finishing on another thread does
		// not wait for the lock while this loop runs.
		synchronized (connections) {
			snapshot = new ArrayList<HttpURLConnection>(connections);
			connections.clear();
		}
		for(HttpURLConnection connection : snapshot){
			if(connection != null){
				try{
					// getInputStream can itself throw, for example when the connection never got a
					// response, and the finally still disconnects it.
					InputStream is= connection.getInputStream();
					if(is != null){
						is.close();
					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					connection.disconnect();
				}
			}
		}
	}

	/**
	 * Creates the instance on the first call only; later calls return it unchanged and ignore
	 * their channel argument.
	 */
	public static MessageModule getInstance(String channel){
		if(mInstanceMessageModule == null){
			mInstanceMessageModule = new MessageModule(channel);
		}
		return mInstanceMessageModule;
	}

	public MessageModule(String channel){
		// The thread runs this object's run method; it is created here but only started by
		// startListen.
		mThread = new Thread(this);
		mChannel = channel;
	}
	
	public void setURL(String url){
		mURL = url;
	}
	
	/**
	 * A set callback takes precedence, so its getUrl(0) is used even if setURL was called. mURL is
	 * read only when no callback is present.
	 */
	private String getURL() {
		if (mMessageCallback != null) {
			return mMessageCallback.getUrl(0);
		}

		else {
			return mURL;
		}
	}

	public void setCallback(MessageCallback callback) {
		mMessageCallback = callback;
	}

	@Override
	public void run() {
	}

	public int getState() {
		return 0;
	}
	
	/**
	 * Thread.start may be called only once per thread, so a second startListen on the same
	 * instance throws IllegalThreadStateException.
	 */
	public void startListen() {
		running = true;
		mThread.start();
	}

	public void continueListen() {
		if(!mThread.isAlive()) {
			mThread.interrupt();
		}
	}

	public void stop() {
		running = false;
	}
	
	JSONObject action(MsgReq msgReq) {
		HttpURLConnection conn = null;
		try {
			String url = getURL();
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Registered before any network I/O, so disConnectAll can reach a request that is
			// still connecting or waiting on the response.
			synchronized (connections) {
				connections.add(conn);
			}
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.connect();

			OutputStream os = conn.getOutputStream();
			os.write(msgReq.toJSONObject().toString().getBytes());
			os.flush();

			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				String response = TianShuAPI.readContent(is);

				Util.log("XXXXXXXXXXXXXXXXXXX url-->" + url);
				Util.log("XXXXXXXXXXXXXXXXXXX response-->" + response);

				return new JSONObject(response);
			}

			else {
				// On 406 the server's own code comes from the header, or -1 when that header is
				// missing or not an integer, and the message may be null.
				if (code == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
					String errorMsg = conn.getHeaderField(HEADER_ERROR_MSG);
					int errorCode = conn.getHeaderFieldInt(HEADER_ERROR_CODE, -1);
					Util.log("MessageModule errorCode=" + errorCode + " errorMsg= "+errorMsg);
					return newError(errorCode, errorMsg);
				}

				else {
					Util.log("MessageModule other code=" + code + " errorMsg= " + "what the hell");
					// Other statuses, such as 500, are returned with the HTTP code itself as the
					// error code.
					return newError(code, "what the hell");
				}
			}
		} catch (UnknownHostException e) {
			// Subclasses of IOException must be caught before it. Unknown hosts and refused
			// connections share ERROR_UNKNONW, while timeouts and SSL failures keep their own
			// codes along with the exception message.
			e.printStackTrace();
			return newError(ERROR_UNKNONW, "what the hell");
		} catch (ConnectException e) {
			e.printStackTrace();
			return newError(ERROR_UNKNONW, "what the hell");
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Util.log("MessageModule e="+e.getMessage());
			return newError(ERROR_SOCKETTIMEOUT, e.getMessage());
		} catch (SSLException e) {
			Util.log("MessageModule e="+e.getMessage());
			e.printStackTrace();
			return newError(ERROR_SSLException, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			return newError(ERROR_IO, e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
			return newError(ERROR_JSON, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return newError(ERROR_UNKNONW, e.getMessage());
		}finally {
			// Disconnecting and deregistering here covers every return path. If disConnectAll
			// already cleared the list, remove finds nothing and changes nothing.
			if(conn != null) {
				conn.disconnect();
				synchronized (connections) {
					connections.remove(conn);
				}
			}
		}
	}
	
	/**
	 * Builds the same error shape as the other client: keys error__code and error__msg, with a
	 * null message stored as the text "null". An empty object is returned if building it fails.
	 */
	JSONObject newError(int code, String errorMsg) {
		try {
			Util.log(errorMsg);
			JSONObject error = new JSONObject();
			error.put("error__code", code);
			error.put("error__msg", String.valueOf(errorMsg));
			return error;
		} catch (JSONException e) {
			e.printStackTrace();
			return new JSONObject();
		}
	}
	
	/**
	 * Each wrapper below hands the request to action and wraps the result, so an error object from
	 * newError reaches the acknowledgement in place of a server reply.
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
}
