/*
 * Builds a ChangeLog from a ReleaseInfo. The title is the release name, or tagName if the name is
 * empty. The body is converted to plain text by markdownToPlain and split into one LinkItem per
 * non-blank line, each with the first URL found in it. If no line remains, a fixed set of generic
 * notes takes their place, and in both cases defaultNotices are appended last.
 */
package app.update2;


import com.quavolix.partner.update.UpdateDetailActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class UpdateNotes {

	/**
	 * A URL ends at whitespace or at the listed CJK or ASCII closing punctuation, so a trailing
	 * "，" or "）" is not taken into the link.
	 */
	public static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s，。；、）)】]+");

	/**
	 * Returns a new list on each call, so callers can append to it freely.
	 */
	public static ArrayList<LinkItem> defaultNotices(){
		ArrayList<LinkItem> items = new ArrayList<>();
		items.add(new LinkItem("想提意见或者要新功能，抖音搜 1234567 找我", null));
		items.add(new LinkItem("项目已开源，代码可以随时查看：https://code.example/project", "https://code.example/project"));
		items.add(new LinkItem("国内官网（打开更快）：https://site.example/home", "https://site.example/home"));
		return items;
	}

	public static ChangeLog buildChangeLog(ReleaseInfo release, String version, long size){
		String name = release.name;
		String title = name != null && name.length() > 0 ? release.name : release.tagName;
		String notes = release.body;
		ArrayList<LinkItem> items = new ArrayList<>();
		if(notes != null){
			String plain = UpdateDetailActivity.markdownToPlain(notes);
			if(plain.length() > 0){
				for(String line : plain.split("\n")){
					line = line.trim();
					if(line.length() == 0){
						continue;
					}
					String url = null;
					// Only the first URL in a line becomes the item's link, and a line without one
					// keeps a null url.
					Matcher matcher = URL_PATTERN.matcher(line);
					if(matcher.find()){
						url = matcher.group();
					}
					items.add(new LinkItem(line, url));
				}
			}
		}
		if(items.isEmpty()){
			ArrayList<LinkItem> generic = new ArrayList<>();
			generic.add(new LinkItem("界面看得更清楚了：字更大、按钮更少，进首页就知道该按哪里", null));
			generic.add(new LinkItem("手机和电视配合得更顺手：扫码遥控、传文件、投屏都在首页第一屏", null));
			generic.add(new LinkItem("修掉了一批问题：更新装不上、连不上更新源、手机端偶发闪退都处理了", null));
			for(LinkItem item : defaultNotices()) generic.add(item);
			return new ChangeLog(version, title, size, generic);
		}
		for(LinkItem item : defaultNotices()) items.add(item);
		return new ChangeLog(version, title, size, items);
	}
}
