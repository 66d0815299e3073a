/*
 * Mutable record of one app's label, package, version, icon and size.
 */
package app.apps;

import android.graphics.drawable.Drawable;

public final class AppInfo {
	public String label;
	public String packageName;
	public String versionName;
	public Drawable icon;
	public long size;
}
