/*
 * Notice received when a user saves a card, built either from field values or by reading
 * "Key:value" lines from a reader, and written back in the same line form by format. The type is
 * fixed at 6 on both paths.
 */
package com.pelrofen.tianshu.message;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * 用户保存名片时，接收到的通知
 */
public class SaveCardMessage extends Message {

	public String card;
	/** Card-Id 的临时码 */
	public String tempCode;
	/** 用户唯一标识ID */
	public String userId;
	/** 名片人名 */
	public String displayName;

	public SaveCardMessage(int version, long msgid, String sessionid, long to,
			String savedCard, String tempCode, String userId, String XDisplayName) {
		// The sender is passed as 0L; only the recipient comes from the caller.
		super(version, msgid, sessionid, 0L, to);
		this.card = savedCard;
		this.type = 6;
		this.tempCode = tempCode;
		this.userId = userId;
		this.displayName = XDisplayName;
	}

	public SaveCardMessage(BufferedReader reader, String sessionid,
			int version, long id) throws IOException {
		super(version, id, sessionid);
		this.type = 6;
		String line = null;
		while ((line = reader.readLine()) != null) {
			int colon = line.indexOf(":");
			// Lines with no colon, or with nothing after it, are skipped, so "Temp-Code:" alone
			// leaves tempCode unset.
			if (colon == -1 || colon == line.length() - 1) {
				continue;
			}
			// Only the first colon splits, so "User-ID: a:b" gives key "User-ID" and value "a:b";
			// unknown keys are ignored and a repeated key keeps its last value.
			String key = line.substring(0, colon).trim();
			String value = line.substring(colon + 1).trim();
			if (key.equals("Saved Card")) {
				card = value;
			} else if (key.equals("Temp-Code")) {
				this.tempCode = value;
			} else if (key.equals("User-ID")) {
				this.userId = value;
			} else if (key.equals("Display-Name")) {
				this.displayName = value;
			}
		}
	}

	@Override
	public String format() {
		// Writes the four parsed keys; Display-Name is written only when displayName is set.
		return "Saved Card:" + this.card + "\r\n" + "Temp-Code:" + this.tempCode + "\r\n" + "User-ID:" + this.userId
				+ "\r\n" + (this.displayName != null ? "Display-Name:" + this.displayName + "\r\n" : "");
	}
}
