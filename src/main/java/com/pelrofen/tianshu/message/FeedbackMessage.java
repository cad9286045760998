/*
 * Read receipt for a message: sender and receiver ids, the id of the message that was read and
 * when it was read. It is either built directly or parsed from lines, and format writes the same
 * keys back.
 */
package com.pelrofen.tianshu.message;

import java.io.BufferedReader;
import java.io.IOException;

public class FeedbackMessage extends Message
{
	public FeedbackMessage(int stamp, long time, String from, long from_id,
			long to, String msgId, long readTime)
	{
		// Uses the base constructor that also takes numeric sender and receiver ids.
		super(stamp, time, from, from_id, to);
		this.msgId = msgId;
		this.readTime = readTime;
		type = 2;
	}

	public FeedbackMessage(BufferedReader reader, String from, int stamp,
			long time) throws IOException
	{
		super(stamp, time, from);
		type = 2;
		String line;
		while ((line = reader.readLine()) != null)
		{
			int pos = line.indexOf(":");
			if (pos == -1 || pos == line.length() - 1)
			{
				continue;
			}
			String key = line.substring(0, pos).trim();
			String value = line.substring(pos + 1).trim();
			if (key.equals("From"))
			{
				// Overwrites the inherited from value with the number parsed from the From line;
				// non-numeric text throws NumberFormatException.
				this.from = Long.parseLong(value.trim());
				continue;
			}
			if (key.equals("To"))
			{
				this.to = Long.parseLong(value.trim());
				continue;
			}
			if (key.equals("Message-ID"))
			{
				this.msgId = value;
				continue;
			}
			// The key contains a space, "Read Time", matching what format writes.
			if (key.equals("Read Time"))
			{
				this.readTime = Long.parseLong(value.trim());
			}
		}

	}

	String msgId;
	long readTime;

	@Override
	public String format()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("From:").append(from).append("\r\n");
		sb.append("To:").append(to).append("\r\n");
		sb.append("Message-ID:").append(msgId).append("\r\n");
		sb.append("Read Time:").append(readTime).append("\r\n");
		return sb.toString();
	}
}
