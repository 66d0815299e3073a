package app.album;

/**
 * Plain mutable settings; MediaTask reads maxHeight as the video height limit.
 */
public final class PlayerSettings {
    public int rotation;

    public int volume;

    public int maxHeight;

    public int height;

    public int page;

    public int width;

    public long lastShownTime;

    public long startTime;

    public boolean muted;

    public boolean locked;

    public int count;

}
