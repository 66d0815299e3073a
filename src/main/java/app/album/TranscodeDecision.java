/*
 * Carries the result of a transcode check: whether to re-encode, the target short side and a
 * reason. Build results with the two factory methods; the fields stay public and can be changed
 * afterwards.
 */
package app.album;

public final class TranscodeDecision {
  public static TranscodeDecision reencode(int targetShortSide, String reason) {
    TranscodeDecision r = new TranscodeDecision();
    r.reencode = true;
    r.targetShortSide = targetShortSide;
    r.reason = reason;
    return r;
  }

  /**
   * Pass-through results keep the default targetShortSide of 1080 and carry the message in reason.
   */
  public static TranscodeDecision passThrough(String message) {
    TranscodeDecision r = new TranscodeDecision();
    r.reencode = false;
    r.reason = message;
    return r;
  }

  public boolean reencode;

  public int targetShortSide = 1080;

  public String reason = "";
}
