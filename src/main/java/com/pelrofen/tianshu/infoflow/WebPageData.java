/*
 * Preview data for a shared web link (title, URL, summary, icon), either filled from JSON by
 * BaseJsonObj or built locally from a URL, title and thumbnail.
 */
package com.pelrofen.tianshu.infoflow;

import com.pelrofen.tianshu.imhttp.BaseJsonObj;

import org.json.JSONObject;

public class WebPageData extends BaseJsonObj
{
	public int link_type;
	public String title;
	public String url;
	public String summery;
	public String icon;

	public String getSummery()
	{
		return summery;
	}

	/**
	 * The thumbnail is the icon field.
	 */
	public String getThumbPath()
	{
		return icon;
	}

	public String getTitle()
	{
		return title;
	}

	public String getUrl()
	{
		return url;
	}

	public void setSummery(String summery)
	{
		this.summery = summery;
	}

	@Override
	public String toString()
	{
		return "WebPageData{" + "link_type=" + link_type + ", title='" + title
				+ '\'' + ", url='" + url + '\'' + ", summery='" + summery
				+ '\'' + ", icon='" + icon + '\'' + '}';
	}

	/**
	 * Local constructor; link_type and summery keep their defaults (0 and null).
	 */
	public WebPageData(String url, String title, String thumb)
	{
		super(null);
		this.icon = thumb;
		this.url = url;
		this.title = title;
	}

	public WebPageData(JSONObject json)
	{
		super(json);
	}
}
