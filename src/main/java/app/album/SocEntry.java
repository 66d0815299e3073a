/*
 * Holds the decode limits for one chip: the key matched against hardware strings, a display name,
 * and the highest short-side height and frame rate for HEVC and H.264. Each field is final and set
 * once by the constructor.
 */
package app.album;

/**
 * One row of SocCaps.PROFILES: the key matched against hardware strings, the display name and the
 * HEVC/H.264 decode limits (short-side height and frame rate).
 */
public final class SocEntry {
    public final String key;

    public final String name;

    public final int hevcMaxH;

    public final int hevcFps;

    public final int avcMaxH;

    public final int avcFps;

    public SocEntry(String key, String name, int hevcMaxH, int hevcFps, int avcMaxH, int avcFps) {
        this.key = key;
        this.name = name;
        this.hevcMaxH = hevcMaxH;
        this.hevcFps = hevcFps;
        this.avcMaxH = avcMaxH;
        this.avcFps = avcFps;
    }
}
