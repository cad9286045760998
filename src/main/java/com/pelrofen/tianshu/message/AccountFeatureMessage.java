/*
 * Parses an account-feature push message from "key: value" lines. It keeps the Feature text and
 * the PromoteMsg link, and format turns them back into text.
 */
package com.pelrofen.tianshu.message;

import java.io.BufferedReader;
import java.io.IOException;

public class AccountFeatureMessage extends Message
{

	private String feature;
	private String promotMsgLink;

	public AccountFeatureMessage(BufferedReader reader, String from, int stampMs, long time) throws IOException
	{
		super(stampMs, time, from);
		// Fixed message type code for this kind of message.
		this.type = 13;
		String line;
		while ((line = reader.readLine()) != null)
		{
			int pos = line.indexOf(":");
			// Lines with no colon, or with nothing after it, are skipped. The split is at the
			// first colon, so values may contain colons, as "PromoteMsg: a:b" gives the value
			// "a:b".
			if (pos != -1 && pos != line.length() - 1)
			{
				String key = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();
				if (key.equals("Feature"))
				{
					this.feature = value;
					continue;
				}
				if (key.equals("PromoteMsg"))
				{
					this.promotMsgLink = value;
					// Reading stops at PromoteMsg, so a Feature line that comes after it is never
					// seen and the rest of the reader is left unread.
					return;
				}
			}
		}
	}

	@Override
	public String format()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("feature:").append(this.feature).append("\r\n");
		sb.append("promotMsgLink:").append(this.promotMsgLink).append("\r\n");
		return sb.toString();
	}

	public String getFeature()
	{
		return this.feature;
	}

	public String getPromoteMsgLink()
	{
		return this.promotMsgLink;
	}
}
