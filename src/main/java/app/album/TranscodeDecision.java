package app.album;

public final class TranscodeDecision {
  public static TranscodeDecision transcode(int targetShortSide, String reason) {
    TranscodeDecision r = new TranscodeDecision();
    r.transcode = true;
    r.targetShortSide = targetShortSide;
    r.reason = reason;
    return r;
  }

  /**
   * Pass-through results keep the default targetShortSide of 1080 and carry the message in reason.
   */
  public static TranscodeDecision passThrough(String message) {
    TranscodeDecision r = new TranscodeDecision();
    r.transcode = false;
    r.reason = message;
    return r;
  }

  public boolean transcode;

  public int targetShortSide = 1080;

  public String reason = "";
}
