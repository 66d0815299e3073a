package app.album;

public final class ChipInfo {
  public String chipName = "未知芯片";

  public long ramMb;

  public boolean vendorOnlyMatch;

  public boolean memoryTight;

  public int hevcMaxHeight = 1080;

  public boolean profileMatched;

  public int hevcFps = 30;

  public int avcMaxHeight = 1080;

  public int h264Fps = 30;

  public String hardwareInfo = "";

  /**
   * Checks run in order. Tight memory wins first, then a vendor-only or missing profile match. 4K is
   * claimed only when hevcMaxHeight is at least 2160. RAM appears only when above 0.
   */
  public final String describe() {
    StringBuilder sb = new StringBuilder(this.chipName);
    if (this.ramMb > 0L)
      sb.append(" / ").append(this.ramMb).append("MB 运存"); 
    if (this.memoryTight) {
      sb.append(" / 运存不足，最高按 1080p 处理");
    } else if (this.vendorOnlyMatch || !this.profileMatched) {
      sb.append(" / 具体型号未收录，按系统上报能力判断");
    } else if (this.hevcMaxHeight >= 2160) {
      sb.append(" / 可硬解 4K（HEVC ").append(this.hevcFps)
          .append("fps，H.264 ").append(this.h264Fps).append("fps）");
    } else {
      sb.append(" / 最高 1080p");
    } 
    return sb.toString();
  }
}
