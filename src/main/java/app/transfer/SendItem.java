/*
 * One row offered for sending: its label, kind text, byte size and file, plus an optional
 * thumbnail and Uri.
 */
package app.transfer;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;

/**
 * 一个待发送条目: 名称、类型说明、大小、文件, 以及可选的图标和 Uri.
 */
public final class SendItem {

    public File file;

    public Uri uri;

    public Drawable thumbnail;

    public String name;

    public String kind;

    public long size;

}
