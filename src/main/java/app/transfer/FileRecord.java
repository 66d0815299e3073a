package app.transfer;

import java.io.File;

public final class FileRecord {
        public long downloaded;
        public File file;
        public boolean complete;
        public String key;
        public long length;
}
