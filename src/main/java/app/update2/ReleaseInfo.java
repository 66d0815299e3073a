package app.update2;

import java.util.ArrayList;

/**
 * One release, or one downloadable file of a release. A release carries tagName, name, body,
 * publishedAt and its files in assets; its url, size and checksum are those of the APK that
 * parseRelease ranks first. A file carries name, url, size, checksum (SHA-256 hex) and version.
 * The checksum starts as an empty string rather than null.
 */
public final class ReleaseInfo {
    public String tagName;
    public String name;
    public String body;
    public String publishedAt;
    public final ArrayList<ReleaseInfo> assets = new ArrayList<>();
    public String url;
    public long size;
    public String checksum = "";
    public String version;
}
