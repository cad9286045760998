/*
 * Parses a hypercard update push from "key: value" lines into a card id and a time value.
 */
package com.pelrofen.tianshu.message;

import java.io.BufferedReader;
import java.io.IOException;

public class HyperCardUpdateMessage extends Message
{
	String hypercard_cid;
	long hypercard_time;

	public HyperCardUpdateMessage(BufferedReader reader, String from, int stamp, long time) throws IOException
	{
		super(stamp, time, from);
		type = 10;
		String line;
		while ((line = reader.readLine()) != null)
		{
			int pos = line.indexOf(":");
			if ((pos == -1) || (pos == line.length() - 1))
			{
				continue;
			}
			String key = line.substring(0, pos).trim();
			String value = line.substring(pos + 1).trim();
			if (key.equals("5D-CID"))
			{
				this.hypercard_cid = value;
				continue;
			}
			if (key.equals("Time"))
			{
				// The time is parsed as an int before widening to long, so values outside the int
				// range, such as a 13-digit millisecond count, throw NumberFormatException.
				this.hypercard_time = Integer.valueOf(value);
			}
			
		}
	}

	@Override
	public String format()
	{
		// This message type produces no formatted text.
		return null;
	}

	public String getHypercardId()
	{
		return this.hypercard_cid;
	}

	public long getHypercardTimestamp()
	{
		return this.hypercard_time;
	}
}
