/*
 * Holds one downloadable item. BoxFileAdapter shows its name, its description with the formatted
 * size, and an icon chosen by isApp. HttpServer's /box page turns each item into a link to href.
 */
package app.transfer;

/**
 * Immutable row shown by BoxFileAdapter. Constructor order: name, description, size, href,
 * packageName, isApp. size is the file's size in bytes.
 */
public final class BoxFile {
    public final String description;
    public final boolean isApp;
    public final long size;
    public final String name;
    public final String packageName;
    public final String href;

    public BoxFile(String name, String description, long size, String href, String packageName, boolean isApp) {
        this.name = name;
        this.description = description;
        this.size = size;
        this.href = href;
        this.packageName = packageName;
        this.isApp = isApp;
    }
}
