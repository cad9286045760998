/*
 * Parses a DPS task status push from "key: value" lines into a task id and an integer status.
 */
package com.pelrofen.tianshu.message;

import java.io.BufferedReader;
import java.io.IOException;

public class DPSStatusMessage extends Message
{
	String task_id;
	int status;

	public DPSStatusMessage(BufferedReader reader, String from, int stamp,
			long time) throws IOException
	{
		super(stamp, time, from);
		type = 7;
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
			if (key.equals("Task-ID"))
			{
				this.task_id = value;
				continue;
			}
			if (key.equals("Status"))
			{
				// A non-numeric Status value throws NumberFormatException out of the constructor.
				this.status = Integer.valueOf(value);
				continue;
			}

		}
	}

	@Override
	public String format()
	{
		// This message type produces no formatted text.
		return null;
	}
}
