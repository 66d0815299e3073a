package app.transfer;

/**
 * 一个文件的信息：图标、名称、路径、大小、文件本身与 MIME 类型。
 */
public final class FileEntry2 {
    /**
     * Plain holder; any field left unset stays null or zero.
     */
    public android.graphics.drawable.Drawable icon;
    public String name;
    public String path;
    public long size;
    public java.io.File file;
    public String mimeType;
}
