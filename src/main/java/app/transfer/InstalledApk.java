/*
 * Groups the display details and file facts of one installed app into a single mutable record with
 * public fields.
 */
package app.transfer;

/**
 * 一个已装应用的信息：图标、名称、包名、大小、安装包文件与版本。
 */
public final class InstalledApk {
    /**
     * Plain holder; any field left unset stays null or zero.
     */
    public android.graphics.drawable.Drawable icon;
    public String name;
    public String packageName;
    public long size;
    public java.io.File file;
    public String version;
}
