/*
 * A card exchange message. It is either built from fields or parsed from header lines followed by
 * a free-text body; format writes the same keys back in the order the parser expects.
 */
package com.pelrofen.tianshu.message;

import java.io.BufferedReader;
import java.io.IOException;

public class CardMessage extends Message
{
	public String card;
	public String body;
	public String cardId;
	public String tempCode;
	public String userId;
	public boolean sendBack;
	public int send_type;// 消息发送方式
	public static final int TYPE_TMP_CODE = 0; // 通过密码远程换卡
	/**
	 * Send-type values: 0 means exchange by temporary code, 1 means exchange by LBS distance.
	 */
	public static final int TYPE_LBS = 1; // 通过LBS距离判断换卡

	/**
	 * Short form: only the card and body are set; the id, code, user and send fields keep their
	 * defaults.
	 */
	public CardMessage(int stamp, long time, String from, String body,
			String card)
	{
		super(stamp, time, from);
		this.body = body;
		this.card = card;
		this.type = 4;
	}

	public CardMessage(int stamp, long time, String from, String body,
			String card, String cardId, String tempCode, String userId,
			boolean sendBack,int send_type)
	{
		super(stamp, time, from);
		this.body = body;
		this.card = card;
		this.type = 4;
		this.cardId = cardId;
		this.tempCode = tempCode;
		this.userId = userId;
		this.sendBack = sendBack;
		this.send_type=send_type;
	}

	public CardMessage(BufferedReader reader, String from, int stamp, long time)
			throws IOException
	{
		super(stamp, time, from);
		this.type = 4;
		StringBuffer msg = new StringBuffer();
		String line;
		while ((line = reader.readLine()) != null)
		{
			int pos = line.indexOf(":");
			// Header lines with no colon or an empty value are ignored. So "Message:" with nothing
			// after it does not start the body, and the lines after it are still read as headers.
			if (pos == -1 || (pos == line.length() - 1))
				continue;
			String key = line.substring(0, pos).trim();
			String value = line.substring(pos + 1).trim();
			if (key.equals("Card-URL"))
				card = value;
			else if (key.equals("Card-ID"))
				cardId = value;
			else if (key.equals("Temp-Code"))
				tempCode = value;
			else if (key.equals("User-ID"))
				userId = value;
			else if (key.equals("Send-Back"))
				sendBack = value.trim().equals("0") ? false : true;
			else if (key.equals("Via-LBS") || key.equals("send_type"))
				send_type = Integer.parseInt(value.trim());
			else if (key.equals("Message"))
			{
				msg.append(value);
				// The Message line ends the headers. Everything after it belongs to the body,
				// whatever colons it has.
				break;
			}

		}
		// The rest of the lines are joined with "\n". For example, "Message: hi" followed by
		// "there" gives the body "hi\nthere".
		while ((line = reader.readLine()) != null)
			msg.append("\n" + line);
		body = msg.toString();

	}

	@Override
	public String format()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Card-URL:").append(card).append("\r\n");
		sb.append("Card-ID:").append(cardId).append("\r\n");
		sb.append("Temp-Code:").append(tempCode).append("\r\n");
		sb.append("User-ID:").append(userId).append("\r\n");
		sb.append("Send-Back:").append(sendBack ? "1" : "0").append("\r\n");
		sb.append("send_type:").append(send_type).append("\r\n");
		// Message is written last so that, when parsed again, the body lines are not taken as
		// headers.
		sb.append("Message:").append(body).append("\r\n");
		return sb.toString();
	}
}
