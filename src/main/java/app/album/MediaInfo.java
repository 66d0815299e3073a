/*
 * Plain holder for a video's dimensions, timing, rotation and codec.
 */
package app.album;

public final class MediaInfo {

  public int width;

  public int height;

  public int frameRate;

  public int bitrate;

  public long duration;

  public int rotation;

  public String codec;
}
