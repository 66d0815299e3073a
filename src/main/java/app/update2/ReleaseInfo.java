package app.update2;

/**
 * The status starts as an empty string rather than null.
 */
public final class ReleaseInfo {
    public String packageName;
    public String path;
    public long timestamp;
    public String status = "";
}
