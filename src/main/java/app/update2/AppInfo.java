/*
 * A mutable record. The constructor fills fourteen fields; unavailable, pageUrl, excludedName and
 * confirmation keep their defaults. buildAppList later sets unavailable from phone, fills pageUrl
 * and rewrites downloadUrl in place. size 0 means the size is unknown, and checksum may be empty,
 * in which case no hash is checked.
 */
package app.update2;

/**
 * One entry of the recommended-apps catalog. id also names the icon (ic_rec_<id>); repo is the
 * GitHub project searched for a compatible build; pageUrl a release JSON to use when the download
 * host is unreachable.
 */
public final class AppInfo {
    public String id;
    public String name;
    public String version;
    public long size;
    public String detail;
    public String shortLabel;
    public int color;
    public String note;
    public boolean phone;
    public String summary;
    public String repo;
    public String excludedName;
    public boolean unavailable;
    public String confirmation;
    /**
     * In the catalog the constructor receives only the file name here; buildAppList turns it into
     * a full release download address.
     */
    public String downloadUrl;
    public String pageUrl;
    public String checksum;
    public String packageName;

    public AppInfo(String id, String name, String packageName, String version, long size, String detail,
            String shortLabel, int color, String note, boolean phone, String summary, String repo,
            String downloadUrl, String checksum) {
        this.id = id;
        this.name = name;
        this.packageName = packageName;
        this.version = version;
        this.size = size;
        this.detail = detail;
        this.shortLabel = shortLabel;
        this.color = color;
        this.note = note;
        this.phone = phone;
        this.summary = summary;
        this.repo = repo;
        this.downloadUrl = downloadUrl;
        this.checksum = checksum;
    }
}
