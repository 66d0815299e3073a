package app.update;

/**
 * Immutable holder; fileSize is an int, so sizes above 2,147,483,647 bytes cannot be represented.
 */
public final class HomeMenuItem {
    public final String version;
    public final String downloadUrl;
    public final String fileName;
    public final int fileSize;
    public final String checksum;

    public HomeMenuItem(String version, String downloadUrl, String fileName, int fileSize, String checksum) {
        this.version = version;
        this.downloadUrl = downloadUrl;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.checksum = checksum;
    }
}
