package app.apps;

/**
 * Plain holder for one file entry. selected starts false.
 */
public final class AppItem {
    public String path;
    public String name;
    public long size;
    public long modified;
    public boolean selected;
}
