/*
 * Plain holder of decoder limits that MediaPrep.toJson sends to peers. probeCodecs sets level and
 * maxTier together, with maxWidth and maxHeight taken from the same tested size.
 */
package app.album;

/**
 * Hardware video decode capabilities, filled by MediaPrep.probeCodecs from MediaCodecList.
 */
public final class CodecCaps {
    /** 0 unknown/none, 1 up to 720p, 2 1080p, 3 4K; compared by order. */
    public int level;

    /** The same tier, under the name the capability screen reads. */
    public int maxTier;

    /** A hardware H.264 (video/avc) decoder exists. */
    public boolean h264Hw;

    /** Largest size a hardware decoder reports, 0 when none. */
    public int maxWidth;

    public int maxHeight;

    /** Number of hardware video decoders. */
    public int decoderCount;

    /** A video/hevc decoder exists. */
    public boolean hevcSupported;
}
