/*
 * Parses a card-binding task status push from "key: value" lines into a task token, state and
 * e-mail address.
 */
package com.pelrofen.tianshu.message;

import java.io.BufferedReader;
import java.io.IOException;

public class BindCardStatusMessage extends Message
{
	String token;
	String email;
	int state;

	public BindCardStatusMessage(BufferedReader reader, String from, int stamp,
			long time) throws IOException
	{
		super(stamp, time, from);
		type = 8;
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
			if (key.equals("Task-Token"))
			{
				this.token = value;
				continue;
			}
			if (key.equals("Task-State"))
			{
				// The state must be a decimal integer; any other text throws NumberFormatException
				// out of the constructor.
				this.state = Integer.valueOf(value);
				continue;
			}
			if (key.equals("Send-Email"))
			{
				this.email = value;
			}

		}
	}

	@Override
	public String format()
	{
		// This message type produces no formatted text.
		return null;
	}

	public int getState()
	{
		return state;
	}

	public String getToken()
	{
		return token;
	}
}
