package app.album;

public final class LoadResult {
  public static LoadResult ok(int targetWidth, String log) {
    LoadResult r = new LoadResult();
    r.success = true;
    r.targetWidth = targetWidth;
    r.log = log;
    return r;
  }

  /**
   * Error results keep the default targetWidth of 1080 and carry the message in log.
   */
  public static LoadResult error(String message) {
    LoadResult r = new LoadResult();
    r.success = false;
    r.log = message;
    return r;
  }

  public boolean success;

  public int targetWidth = 1080;

  public String log = "";
}
