package app.album;

/**
 * Plain mutable settings filled by AlbumActivity.applyTier; MediaTask reads maxVideoHeight as the
 * video height limit.
 */
public final class PlayerSettings {
    public int rotation;

    public int volume;

    public int maxVideoHeight;

    public int height;

    public int fadeInMs;

    public int maxImageSize;

    public long autoNextDelayMs;

    public long slideshowIntervalMs;

    public boolean autoNext;

    public boolean slideshowEnabled;

    public int preloadBehind;

    public int cacheSizeMb;

    public int preloadAhead;

    public int thumbSize;

}
