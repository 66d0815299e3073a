/*
 * Mutable record filled field by field; the numeric fields stay zero until set.
 */
package app.apps;

/**
 * Plain holder for one row of a folder-tree listing. isDirectory starts false.
 */
public final class TreeEntry {
    public String documentId;
    public String displayName;
    public long size;
    public long lastModified;
    public boolean isDirectory;
}
