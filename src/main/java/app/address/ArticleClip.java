/*
 * Mutable holder for a title, content, url and long time; the constructor takes content, url,
 * title, time in that order.
 */
package app.address;

public class ArticleClip {
	
	public String title;
	public String content;
	public String url;
	public long time;
	
	public ArticleClip(String content, String url, String title, long time) {
		this.content = content;
		this.url = url;
		this.time = time;
		this.title = title;
	}
}
