/*
 * Holds a stored file's fixed name and size, plus a settable file, label and timestamp.
 */
package app.transfer;

import java.io.File;

public final class StoredFile {
    public File file;
    public final String name;
    public final long size;
    public String label;
    public long timestamp;

    public StoredFile(String name, long size) {
        this.name = name;
        this.size = size;
    }
}
