/*
 * An immutable record of one received file. HttpServer.storedFile gets one from
 * FileStore.findFileEntry by name and opens it with FileStore.openEntryStream. When size is 0 or
 * less, it sends file.length() instead, or 0 when there is no file.
 */
package app.transfer;

import java.io.File;

/** 接收目录里的一个文件：名字、大小、修改时间、MediaStore URI 与直读 File。 */
public final class FileEntry {
    public final String name;
    public final long size;
    public final long lastModified;
    /** MediaStore content URI, or null for files read through the File API only. */
    public final String uri;
    /** May be null when only the URI can reach the file. */
    public final File file;
    /**
     * True for a file in the public download folder; false for one kept in the app's receive cache,
     * which the file list marks as 传输中.
     */
    public final boolean done;

    public FileEntry(String name, long size, long lastModified, String uri, File file, boolean done) {
        this.name = name;
        this.size = size;
        this.lastModified = lastModified;
        this.uri = uri;
        this.file = file;
        this.done = done;
    }
}
