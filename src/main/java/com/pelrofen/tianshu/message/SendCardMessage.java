/*
 * Card-send message read from "Key:value" lines. Card-URL is kept, the line keyed Message and
 * every line after it become msg, and any other key is handed to a CollaborateMessage. format
 * writes back only the card URL and the message.
 */
package com.pelrofen.tianshu.message;

import java.io.BufferedReader;
import java.io.IOException;

public class SendCardMessage extends Message {

	/** 发送这张名片的URL */
	private String cardUrl;
	/** 消息内容 */
	private String msg;

	public SendCardMessage(int version, long msgid, String sessionid, long from,
			long to) {
		super(version, msgid, sessionid, from, to);
	}

	public SendCardMessage(int version, long id, String sessionid) {
		super(version, id, sessionid);
	}

	/**
	 * Created only by the reader-based constructor; the other two constructors leave it null.
	 */
	private CollaborateMessage collaborateMessage;

	public SendCardMessage(BufferedReader reader, String sessionid,
			int version, long id) throws IOException {
		// The base constructor reads nothing from reader, so the loop below reads all its lines.
		super(version, id, sessionid);
		type = 5;
		StringBuffer bodybuff = new StringBuffer();

		String line = null;
		collaborateMessage = new CollaborateMessage();
		while ((line = reader.readLine()) != null) {
			int colon = line.indexOf(":");
			// A "Message:" line with nothing after the colon is skipped here like any empty value,
			// so the loop keeps reading keys after it.
			if (colon == -1 || colon == line.length() - 1) {
				continue;
			}
			String key = line.substring(0, colon).trim();
			String value = line.substring(colon + 1).trim();
			if (key.equals("Card-URL")) {
				this.cardUrl = value;
			} else if (key.equals("Message")) {
				// Lines "Message:hi" then "a:b" give msg "hi\na:b", since the second loop appends
				// later lines verbatim.
				bodybuff.append(value);
				// Breaking here lets the remaining lines be taken as message text even when they
				// contain a colon.
				break;
			} else {

				collaborateMessage.parse(key, value);
			}
		}
		while ((line = reader.readLine()) != null) {
			bodybuff.append("\n" + line);
		}
		this.msg = bodybuff.toString();
	}

	@Override
	public String format() {
		return "Card-URL:" + this.cardUrl + "\r\n" + "Message:" + this.msg
				+ "\r\n";
	}

	public CollaborateMessage getCollaborateMessage() {
		return collaborateMessage;
	}

}
