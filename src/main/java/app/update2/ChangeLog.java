/*
 * Holds one release's notes: version, title, size and note items. A null title becomes "", and
 * every instance gets the same fixed footer.
 */
package app.update2;

import java.util.ArrayList;

public final class ChangeLog {
	public final String version;
	public final String title;
	public final long size;
	public final ArrayList<LinkItem> items;
	public final String footer;

	public ChangeLog(String version, String title, long size, ArrayList<LinkItem> items){
		this.version = version;
		this.title = title == null ? "" : title;
		this.size = size;
		this.items = items;
		this.footer = "已下载完成，更新时程序会自动重启，设置和登录状态都会保留。";
	}
}
