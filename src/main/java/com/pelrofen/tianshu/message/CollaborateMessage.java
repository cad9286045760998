/*
 * Collaboration event data read from "key: value" lines: token, operator, update type, content and
 * event. It does not extend Message, and it can be filled either by the reading constructor or one
 * pair at a time through parse.
 */
package com.pelrofen.tianshu.message;

import java.io.BufferedReader;
import java.io.IOException;

public class CollaborateMessage
{
	private String mCoToken;
	private String mOperator;
	private String mUpdateType;
	private String mContent;
	private String mEvent;

	public CollaborateMessage()
	{
	}

	/**
	 * The from, stamp and time arguments are accepted but not stored.
	 */
	public CollaborateMessage(BufferedReader reader, String from, int stamp,
			long time) throws IOException
	{
		String line = "";
		String key = "";
		String value = "";
		while ((line = reader.readLine()) != null)
		{
			int pos = line.indexOf(":");
			// Lines with no colon or an empty value are skipped; keys and values are split at the
			// first colon and trimmed.
			if (pos == -1 || pos == line.length() - 1)
			{
				continue;
			}
			key = line.substring(0, pos).trim();
			value = line.substring(pos + 1).trim();
			if (key.equals("co_token"))
			{
				this.mCoToken = value;
				continue;
			}
			if (key.equals("operator"))
			{
				this.mOperator = value;
				continue;
			}
			if (key.equals("update_type"))
			{
				this.mUpdateType = value;
				continue;
			}
			if (key.equals("content"))
			{
				this.mContent = value;
				continue;
			}
			if (key.equals("event"))
			{
				this.mEvent = value;
				// The event line ends reading, so keys that come after it are never applied and
				// the rest of the reader is left unread.
				return;
			}

		}
	}

	public String format()
	{
		// The labels use full-width colons and differ from the parsed keys (for example "cotoken"
		// against "co_token").
		return "cotoken：" + mCoToken + "\r\noperator：" + mOperator + "\r\n"
				+ "update type：" + mUpdateType + "\r\n" + "content：" + mContent
				+ "\r\n" + "event：" + mEvent + "\r\n";
	}

	public String getCoToken()
	{
		return this.mCoToken;
	}

	public String getContent()
	{
		return this.mContent;
	}

	public String getEvent()
	{
		return this.mEvent;
	}

	public String getOperator()
	{
		return this.mOperator;
	}

	public String getUpdateType()
	{
		return this.mUpdateType;
	}
	
	/**
	 * Sets a single field from an already split pair. Unlike the constructor, a later pair after
	 * event is still accepted, unknown keys are ignored and a null key throws.
	 */
	public void parse(String key, String value) {
		if (key.equals("co_token"))
        {
            this.mCoToken = value;
            return;
        }
        if (key.equals("operator"))
        {
            this.mOperator = value;
            return;
        }
        if (key.equals("update_type"))
        {
            this.mUpdateType = value;
            return;
        }
        if (key.equals("content"))
        {
            this.mContent = value;
            return;
        }
        if (key.equals("event"))
        {
            this.mEvent = value;
            return;
        }

	}
}
