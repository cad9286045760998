/*
 * Holds one system message's content, link, title and time as public fields filled by the
 * constructor.
 */
package com.pelrofen.camcard.entity;

public class SystemMessageEntity {
	
	public String content = null;
	public String url = null;
	public String title = null;
	public long time = 0;
	public SystemMessageEntity(String contentStr, String urlStr, String titleStr, long timeLong){
		content = contentStr;
		url = urlStr;
		time = timeLong;
		title = titleStr;
	}
}
