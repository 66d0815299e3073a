/*
 * Pairs one text line with its optional link, as stored in ChangeLog.items.
 */
package app.update2;

/** 一条更新日志：文字（可能带网址），网址为 null 表示只是文字 */
public final class LinkItem {

	public final String text;

	public final String url;

	public LinkItem(String text, String url){
		this.text = text;
		this.url = url;
	}
}
