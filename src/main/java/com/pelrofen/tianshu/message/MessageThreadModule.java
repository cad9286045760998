/*
 * Runs a background loop that keeps a channel's received messages in step with a server, and
 * offers one blocking call per request type. Every request goes through action, which POSTs the
 * request's JSON to the callback's URL and turns the reply, an HTTP error or an exception into a
 * JSONObject for the matching ack class to wrap. Each round, the worker asks for the highest
 * sequence number and fetches from the locally saved number upward. It then hands each message to
 * the callback and saves its number. Call startListen first; stop ends the loop, and
 * continueListen cuts a back-off sleep short.
 */
package com.pelrofen.tianshu.message;

import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.message.data.BaseMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Random;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageThreadModule implements Runnable {
	/** token 过期 */
	public static final int ERROR_TOKEN_NOT_ACCEPT = 105;
	/** 还未注册频道 */
	public static final int ERROR_MSG_CHANNEL_NOT_REG = 401;
	/**
	 * No special handling exists for this code: like every server code other than 105, run reports
	 * it through onError and then sleeps.
	 */
	public static final int ERROR_GET_RECV_MSG_NUM_NOT_CORRECT = 402;
	/** 消息字符长度超过限制 */
	public static final int ERROR_MSG_TOO_LONG = 413;
	public static final int ERROR_GET_SEND_MSG_NUM_NOT_CORRECT = 412;

	/** ioexception */
	public static final int ERROR_IO = -1;

	/**
	 * Negative codes come from action itself: -2 when building the request JSON or parsing the
	 * reply fails, -3 on a timeout, and -999 for an unknown host, a refused connection, SSL
	 * failures and any other exception.
	 */
	public static final int ERROR_JSON = -2;
	public static final int ERROR_SOCKETTIMEOUT = -3;
	public static final int ERROR_UNKNONW = -999;

	/**
	 * Read only when the server answers 406; the code header falls back to -1 when it is absent or
	 * not a number.
	 */
	private static final String HEADER_ERROR_MSG = "X-IS-Error-Msg";
	private static final String HEADER_ERROR_CODE = "X-IS-Error-Code";

	/**
	 * Supplies what the module does not own: the server URL, the token, the channel, the persisted
	 * sequence number, and sinks for errors, messages and debug text. getUrl also runs on whatever
	 * thread calls a request method; the others are called only from the worker thread.
	 */
	public interface MessageCallback {
		/**
		 * action always passes 0.
		 */
		public String getUrl(int error_number);

		/**
		 * 返回 access_token
		 * 
		 * @param lastToken
		 *            之前的token 可为null
		 */
		public String getToken(String lastToken);

		/**
		 * 保存当前的msgnum到运行系统
		 */
		public void saveCurrentMsgNum(int msgnum);

		/**
		 * 返回当前msgnum
		 */
		public int getLocalMsgNum();

		/**
		 * 返回当前chanel
		 */
		public String getChannel();

		/**
		 * 通知错误
		 * 
		 * @param error_code
		 * @param msg
		 */
		public boolean onError(int error_code, String msg);

		/**
		 * 处理消息
		 * 
		 * @param baseMessage
		 */
		public void handleMessage(BaseMessage baseMessage);

		/**
		 * run always passes null as the throwable.
		 */
		public void debug(String debug, Throwable ignoreable);

	};

	/**
	 * Created once in the constructor and started by startListen; a Java Thread can be started
	 * only once, so the same instance cannot listen again after stop.
	 */
	Thread mThread;
	MessageCallback mMessageCallback;
	/**
	 * Read once when run starts and passed as the first argument of both polling requests.
	 */
	String mChannel;

	public MessageThreadModule(MessageCallback messageCallback) {
		this.mThread = new Thread(this, "Message");
		this.mMessageCallback = messageCallback;
	}

	/**
	 * Counts consecutive failed rounds, and each one adds 10 seconds to the next back-off; a valid
	 * count reply resets it to 0. Only the worker thread touches it.
	 */
	int continue_error_times = 0;

	/**
	 * Volatile because stop writes it from another thread while run reads it at the top of every
	 * round; a round already under way, sleep included, finishes first.
	 */
	volatile boolean running = false;

	/** 消息触发上报 */
	public MsgClientReadMsgReq.MsgClientReadMsgAck clientReadMsg(MsgClientReadMsgReq req) {
		// Blocks the caller for the whole HTTP exchange; action never returns null, so the ack is
		// always built from an object, an error object on failure.
		return new MsgClientReadMsgReq.MsgClientReadMsgAck(action(req));
	}

	public void continueListen() {
		// Interrupting the worker ends a back-off sleep early: the InterruptedException is printed
		// and the loop goes straight to the next round.
		if (this.mThread.isAlive()) {
			this.mThread.interrupt();
		}
	}

	/** 获取已读、到达状态 */
	public MsgGetArrivedStatusNotifyReq.MsgGetArrivedStatusNotifyAck getArrivedStatusNotify(
			MsgGetArrivedStatusNotifyReq req) {
		return new MsgGetArrivedStatusNotifyReq.MsgGetArrivedStatusNotifyAck(action(req));
	}

	/** 获取消息列表 */
	public MsgClientGetRecvMsgReq.MsgClientGetRecvMsgAck getRecvMsgList(MsgClientGetRecvMsgReq req) {
		return new MsgClientGetRecvMsgReq.MsgClientGetRecvMsgAck(action(req));
	}

	/** 获取消息列表 */
	public MsgClientGetSendMsgReq.MsgClientGetSendMsgAck getSendMsgList(MsgClientGetSendMsgReq req) {
		return new MsgClientGetSendMsgReq.MsgClientGetSendMsgAck(action(req));
	}

	public int getState() {
		return 0;
	}

	public MsgQueryArrivedStatusReq.MsgQueryArrivedStatusAck queryArrivedStatus(
			MsgQueryArrivedStatusReq req) {
		return new MsgQueryArrivedStatusReq.MsgQueryArrivedStatusAck(action(req));
	}

	/** 返回远程服务器上消息数目 */
	public MsgClientQueryRecvMsgNumReq.MsgClientQueryRecvMsgNumAck queryRecvMsgNum(
			MsgClientQueryRecvMsgNumReq req) {
		return new MsgClientQueryRecvMsgNumReq.MsgClientQueryRecvMsgNumAck(action(req));
	}

	/** 返回远程服务器上消息数目 */
	public MsgClientQuerySendMsgNumReq.MsgClientQuerySendMsgNumAck querySendMsgNum(
			MsgClientQuerySendMsgNumReq req) {
		return new MsgClientQuerySendMsgNumReq.MsgClientQuerySendMsgNumAck(action(req));
	}

	/**
	 * token 过期时重新获取 token 后继续；其他错误采用 {@link MessageCallback#onError(int, String)} 通知，延时后重试
	 */
	@Override
	public void run() {

		// Read once, so later changes to the callback's channel are not seen by this loop.
		this.mChannel = mMessageCallback.getChannel();

		// The outer loop lets continue BREAK_WHILE drop the token: each pass resets it to null and
		// the inner loop fetches a fresh one.
		BREAK_WHILE: while (true) {
			String toke = null;

			while (running) {
				// Re-read every round, so the number saved last round sets where the next fetch
				// starts.
				int saveNums = mMessageCallback.getLocalMsgNum();

				if (toke == null) {
					// getToken always receives null here, even after a rejected token, because the
					// restart cleared it.
					toke = mMessageCallback.getToken(null);
				}
				// Unix seconds minus 30 minutes; e.g. a clock of 1,000,000,000,000 ms gives
				// 1,000,000,000 - 1,800 = 999,998,200.
				long secondTimeNow = (System.currentTimeMillis() / 1000) - 30 * 60;

				MsgClientQueryRecvMsgNumReq.MsgClientQueryRecvMsgNumAck ack = queryRecvMsgNum(new MsgClientQueryRecvMsgNumReq(
						mChannel, toke, secondTimeNow));
				this.mMessageCallback.debug(
						"ack " + ack.getError__code() + ", " + ack.getError__msg(),
						null);
				if (!ack.isValid()) {
					continue_error_times++;
					// token 过期，重新获取 token
					if (ack.getError__code() == ERROR_TOKEN_NOT_ACCEPT) {
						// A rejected token counts as a failure but skips onError and the sleep, so
						// the new token is tried at once; the counter still grows and lengthens
						// the next real back-off.
						continue BREAK_WHILE;
					}
					mMessageCallback.onError(ack.getError__code(),
							ack.getError__msg());
					// The back-off is 10 s per consecutive failure plus a random 0 to 9 whole
					// seconds; e.g. a third failure in a row sleeps 30 to 39 s.
					int secondSleep = continue_error_times * 10 * 1000;
					Random rand = new Random(System.currentTimeMillis());
					secondSleep = secondSleep + rand.nextInt(10) * 1000;
					try {
						Thread.sleep(secondSleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					continue_error_times = 0;
					int max_seq_num = ack.getMax_seq_num();
					// 如果最新的记录比本地的大，说明。。记录有更新
					int startNum = saveNums;
					// A fetch is sent even when the saved number equals the server maximum.
					if (startNum <= max_seq_num) {
						// The end is at least 64 past the start: start 10 with max 20 sends 10 and
						// 74, while start 100 with max 300 sends 100 and 300.
						int endNum = Math.max(max_seq_num, 64 + startNum);
						MsgClientGetRecvMsgReq req = new MsgClientGetRecvMsgReq(
								mChannel, toke, "1", endNum, startNum);
						try {
							this.mMessageCallback.debug(req.toJSONObject()
									.toString(), null);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						MsgClientGetRecvMsgReq.MsgClientGetRecvMsgAck ackReq = getRecvMsgList(req);
						this.mMessageCallback.debug(ackReq.toString(), null);
						if (ackReq.isValid()) {
							for (MsgChannelMsg channelMsg : ackReq
									.getMsgChannelMsg()) {
								// Each message is handled before its number is saved, so progress
								// advances one message at a time and the next round starts from
								// the last handled number.
								mMessageCallback.handleMessage(channelMsg.getMsg());
								saveNums = channelMsg.getSeq_num();
								mMessageCallback.saveCurrentMsgNum(saveNums);
							}
						} else {
							// The token is handled the same way as for the count query, but this
							// path returns before the failure counter is incremented.
							if (ackReq.getError__code() == ERROR_TOKEN_NOT_ACCEPT) {
								continue BREAK_WHILE;
							}
							mMessageCallback.onError(ackReq.getError__code(),
									ackReq.getError__msg());
							continue_error_times++;
							try {
								// Unlike the count failure, this sleep has no random part: 10 s
								// per consecutive failure.
								Thread.sleep(continue_error_times * 10 * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			// Reached once running is false; the thread then ends.
			return;
		}
	}

	/** 发送消息 */
	public MsgClientSendMsgReq.MsgClientSendMsgAck sendMessage(MsgClientSendMsgReq req) {
		return new MsgClientSendMsgReq.MsgClientSendMsgAck(action(req));
	}

	/** 启动 message module */
	public void startListen() {
		// The flag is set before start so that the loop's first check sees true.
		this.running = true;
		this.mThread.start();
	}

	/** 停止 message module */
	public void stop() {
		// Only clears the flag; it neither interrupts the worker nor waits for it.
		this.running = false;
	}

	public MsgUserReadMsgReq.MsgUserReadMsgAck userReadMsg(MsgUserReadMsgReq req) {
		return new MsgUserReadMsgReq.MsgUserReadMsgAck(action(req));
	}

	/**
	 * Sends one request synchronously and never returns null: a 200 reply is parsed as JSON, and
	 * any other status or exception becomes an object from newError. The URL is fetched from the
	 * callback on every call, and the finally block disconnects whenever a connection was opened.
	 */
	JSONObject action(MsgReq req) {
		JSONObject ret = null;
		String url;
		HttpURLConnection urlconn = null;
		try {
			url = this.mMessageCallback.getUrl(0);
			URL realurl = new URL(url);
			urlconn = (HttpURLConnection) realurl.openConnection();
			urlconn.setDoOutput(true);
			urlconn.setConnectTimeout(20 * 1000);
			urlconn.setRequestMethod("POST");
			urlconn.connect();
			OutputStream os = urlconn.getOutputStream();
			// The body is the request's JSON text, encoded with the platform default charset.
			os.write(req.toJSONObject().toString().getBytes());
			os.flush();
			int code = urlconn.getResponseCode();
			// 错误码和错误信息在响应头中
			if (code == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
				String msg = urlconn.getHeaderField(HEADER_ERROR_MSG);
				int error_code = urlconn.getHeaderFieldInt(HEADER_ERROR_CODE,
						-1);
				ret = newError(error_code, msg);
				return ret;
			}
			// 其他错误码
			else if (code != HttpURLConnection.HTTP_OK) {
				// Any status other than 200 and 406 is returned with the HTTP status itself as the
				// error code, e.g. 500.
				ret = newError(code, "what the hell");
				return ret;
			}
			String result = TianShuAPI.readContent(urlconn.getInputStream());
			ret = new JSONObject(result);
			return ret;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (ConnectException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			return newError(ERROR_SOCKETTIMEOUT, e.getMessage());
		} catch (SSLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			return newError(ERROR_IO, e.getMessage());

		} catch (JSONException e) {
			e.printStackTrace();
			return newError(ERROR_JSON, e.getMessage());
		} catch (Exception e) {
			// 必须放到最后捕捉
			return newError(ERROR_UNKNONW, e.getMessage());
		} finally {
			if (urlconn != null) {
				urlconn.disconnect();
			}
		}
		// 主机未知、无法连接或 SSL 异常时走到这里
		return newError(ERROR_UNKNONW, "what the hell");
	}

	/**
	 * Builds a reply-shaped object with error__code and error__msg so that any ack class can wrap
	 * a failure like a server reply. A null message is stored as the text "null", and if building
	 * fails an empty object is returned.
	 */
	JSONObject newError(int code, String msg) {
		JSONObject error = null;
		try {
			Util.log(msg);
			error = new JSONObject();
			error.put("error__code", code);
			error.put("error__msg", String.valueOf(msg));
		} catch (JSONException e) {
			e.printStackTrace();
			error = new JSONObject();
		}
		return error;
	}
}
