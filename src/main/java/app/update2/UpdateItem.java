/*
 * Mutable state of one update row: the app, its chosen APK, its versions, download state, progress
 * and error text. The list adapter and the click listeners read these fields.
 */
package app.update2;

public final class UpdateItem {
    public String title;
    public String packageName;
    public int abiKind = -1;
    public ReleaseInfo apk;
    public String installedVersion;
    public String latestVersion;
    public String publishTime = "";
    public String releaseNotes = "";
    public long size;
    public int state = 0;
    public int progress;
    public String speedText = "";
    public String errorMessage = "";
    public String matchedRepo;
}
