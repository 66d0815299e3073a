/*
 * Plain holder for one file's name, size, duration and video flag.
 */
package app.transfer;

import java.io.File;

public final class FileRecord {
        public long duration;
        public File file;
        public boolean isVideo;
        public String name;
        public long size;
}
