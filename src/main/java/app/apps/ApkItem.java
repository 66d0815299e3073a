package app.apps;

import android.net.Uri;

/**
 * Status starts at 4 until set; the string fields default to "".
 */
public final class ApkItem {
	public final String name;
	public final int type;
	public final String path;
	public final Uri uri;
	public final long size;
	public final long lastModified;
	public final int locationType;
	public String detail = "";
	public String versionName = "";
	public int versionCode;
	public String tvVersionName = "";
	public int versionGap;
	public int status = 4;
	public boolean checked;
	public boolean inspected;
	public String originalName = "";

	public ApkItem(String name, String path, Uri uri, long size, long lastModified, int type, int locationType) {
		this.name = name;
		this.path = path;
		this.uri = uri;
		this.size = size;
		this.lastModified = lastModified;
		this.type = type;
		this.locationType = locationType;
	}

	/**
	 * Prefers path, then uri, then name and size, for example "a.apk|1024". Items with neither
	 * path nor uri that share a name and size get the same key.
	 */
	public final String getKey() {
		if (this.path != null) return this.path;
		if (this.uri != null) return this.uri.toString();
		return this.name + "|" + this.size;
	}

	/**
	 * Type 4 maps to 3 and type 2 to 2; every other type, including 1, maps to 1.
	 */
	public final int getCategory() {
		if (this.type == 4) return 3;
		if (this.type == 2) return 2;
		return 1;
	}
}
