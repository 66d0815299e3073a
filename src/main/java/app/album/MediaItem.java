/*
 * Describes one album entry built from a FileEntry and chooses where to play or load it from.
 */
package app.album;

import app.transfer.FileEntry;

import java.io.File;

public final class MediaItem {
    public final boolean isVideoFile;

    public final FileEntry source;

    // Falls back to the file length when the entry has no size.
    public final long size;

    public final File file;

    public final String url;

    public final String name;


    public MediaItem(FileEntry entry, String name, boolean isVideoFile) {
        this.file = entry.file;
        this.url = entry.uri;
        this.name = name;
        this.isVideoFile = isVideoFile;
        this.size = (entry.size > 0) ? entry.size : (file != null ? file.length() : 0);
        this.source = entry;
    }

    public String getPlayableUrl() {


        if (file != null && file.canRead()) return file.getAbsolutePath();
        if (url != null) return url;
        return file != null ? file.getAbsolutePath() : "content://invalid/" + name;

    }

}
