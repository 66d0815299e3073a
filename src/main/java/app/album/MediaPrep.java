/*
 * Two jobs share this class: probing the device's video decoders into a CodecCaps that toJson
 * publishes for peers, and preparing files before they are sent. On the send side, isPhoto and
 * isVideo choose a path by extension. prepPhoto writes a scaled, upright JPEG. judgeVideo combines
 * a file's metadata with the peer's caps answer into a TranscodeDecision, and prepVideo re-encodes
 * to H.264. Both prep methods write into cacheDir/prep and return null on any failure or when the
 * shared cancelled flag is set, so callers fall back to the original file.
 */
package app.album;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.io.File;

/**
 * Media preparation helpers shared by the album (decoder probe) and the send side.
 */
public final class MediaPrep {

    /**
     * Probes the video decoders in MediaCodecList. Only hardware decoders count for level,
     * h264Hw, the largest size and decoderCount; hevcSupported is true for any video/hevc decoder.
     * Sizes tested: 1280x720 (level 1), 1920x1080 (level 2), 3840x2160 (level 3).
     */
    public static CodecCaps probeCodecs() {
        CodecCaps caps = new CodecCaps();
        // Index i here yields level i + 1, so the rows must stay ordered from smallest to largest.
        final int[][] sizes = {{1280, 720}, {1920, 1080}, {3840, 2160}};
        // ALL_CODECS also lists codecs that REGULAR_CODECS leaves out, so those decoders are
        // probed too.
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
        for (MediaCodecInfo info : infos) {
            if (info == null || info.isEncoder()) continue;
            boolean hw = isHardware(info);
            // A decoder with several video types still adds only one to decoderCount; this flag
            // guards that.
            boolean counted = false;
            for (String type : info.getSupportedTypes()) {
                if (type == null || !type.toLowerCase(java.util.Locale.US).startsWith("video/")) continue;
                // HEVC is noted before the hardware test, so a software HEVC decoder also sets
                // hevcSupported.
                if ("video/hevc".equalsIgnoreCase(type)) caps.hevcSupported = true;
                if (!hw) continue;
                if (!counted) {
                    caps.decoderCount++;
                    counted = true;
                }
                if ("video/avc".equalsIgnoreCase(type)) caps.h264Hw = true;
                MediaCodecInfo.VideoCapabilities vc;
                try {
                    // A failing capability query is treated as no video capabilities for this
                    // type.
                    vc = info.getCapabilitiesForType(type).getVideoCapabilities();
                } catch (Throwable t) {
                    vc = null;
                }
                if (vc == null) continue;
                for (int i = 0; i < sizes.length; i++) {
                    // Level only rises. Example: a decoder that supports 720p and 1080p but not 4K
                    // sets level 2 and 1920x1080. A later decoder limited to 720p cannot lower
                    // that, since 1 > 2 is false.
                    if (vc.isSizeSupported(sizes[i][0], sizes[i][1]) && i + 1 > caps.level) {
                        caps.maxTier = caps.level = i + 1;
                        caps.maxWidth = sizes[i][0];
                        caps.maxHeight = sizes[i][1];
                    }
                }
            }
        }
        return caps;
    }

    /** Software decoders are the platform's own (OMX.google.*, c2.android.*) or named *.sw.*. */
    public static boolean isHardware(MediaCodecInfo info) {
        // From API 29 the platform's own flag decides; older releases use the name rules below.
        if (Build.VERSION.SDK_INT >= 29) return info.isHardwareAccelerated();
        String n = info.getName().toLowerCase(java.util.Locale.US);
        // Example: OMX.vendor.video.decoder.avc counts as hardware, while c2.android.avc.decoder
        // and anything containing .sw. do not.
        return !(n.startsWith("omx.google.") || n.startsWith("c2.android.") || n.contains(".sw."));
    }

    // ---- Send side: photos and videos are prepared for the peer before they go out. ----

    /** Set by Cancel / Back on the send page; preparation stops at its next check. */
    public static volatile boolean cancelled;

    private static String extOf(File f) {
        // A null file or a name with no dot gives an empty extension.
        String n = f == null ? "" : f.getName();
        int dot = n.lastIndexOf('.');
        // Only the text after the last dot counts, lower-cased with Locale.US so the result does
        // not depend on the device language; IMG.X.HEIC gives heic.
        return dot < 0 ? "" : n.substring(dot + 1).toLowerCase(java.util.Locale.US);
    }

    public static boolean isHeic(File f) {
        String e = extOf(f);
        return e.equals("heic") || e.equals("heif");
    }

    /** By extension, as the album's lists do (HEIC counts as a photo too). */
    public static boolean isPhoto(File f) {
        // extOf yields lower-case text without the dot, so the list entries must have that same
        // form to match.
        return java.util.Arrays.asList(com.quavolix.partner.cast.AlbumActivity.imageExtensions).contains(extOf(f));
    }

    public static boolean isVideo(File f) {
        return java.util.Arrays.asList(com.quavolix.partner.cast.AlbumActivity.videoExtensions).contains(extOf(f));
    }

    /** Decoder limits and the chip profile, sent to peers as the answer of /api/caps. */
    public static String toJson(CodecCaps caps) {
        try {
            // A cached chip profile is reused; otherwise SocCaps.detect runs with null.
            ChipInfo ci = SocCaps.profileCache != null ? SocCaps.profileCache : SocCaps.detect(null);
            org.json.JSONObject o = new org.json.JSONObject();
            // These decoder keys are what ScreenTask kind 3 reads as level and judgeVideo reads as
            // maxWidth and maxHeight.
            o.put("level", caps.level);
            o.put("h264Hw", caps.h264Hw);
            o.put("maxWidth", caps.maxWidth);
            o.put("maxHeight", caps.maxHeight);
            o.put("decoderCount", caps.decoderCount);
            o.put("hevcSupported", caps.hevcSupported);
            // The chip keys are the ones SocCaps.fromJson reads on the sending side.
            o.put("name", ci.chipName);
            o.put("matched", ci.profileMatched);
            o.put("vendorOnly", ci.vendorOnlyMatch);
            o.put("hevcMaxH", ci.hevcMaxHeight);
            o.put("hevcFps", ci.hevcFps);
            o.put("avcMaxH", ci.avcMaxHeight);
            o.put("avcFps", ci.h264Fps);
            o.put("ramMb", ci.ramMb);
            o.put("ramCapped", ci.memoryTight);
            return o.toString();
        } catch (Throwable t) {
            // Any failure gives an empty object, which readers then see as level 0 and sizes 0.
            return "{}";
        }
    }

    /**
     * Decodes the photo (HEIC included), scales its long side down to maxSide and writes it as a
     * JPEG in the cache's prep folder. Returns null when it cannot be read or the send was
     * cancelled, so the caller keeps the original.
     */
    public static File prepPhoto(android.content.Context ctx, File src, int peerCode, int maxSide) {
        if (cancelled) return null;
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        // The first pass reads only the image size and allocates no pixels.
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(src.getPath(), bounds);
        // Bounds of zero or less mean the file could not be read as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2;
        android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
        opts.inSampleSize = sample;
        android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(src.getPath(), opts);
        if (bmp == null) return null;
        int longSide = Math.max(bmp.getWidth(), bmp.getHeight());
        // The exact scale then brings the long side to maxSide, so 2000 px gives 1280/2000 = 0.64.
        // An image already at or under maxSide keeps 1.
        float scale = longSide > maxSide ? maxSide / (float) longSide : 1f;
        int rotation = 0;
        try {
            int o = new android.media.ExifInterface(src.getPath()).getAttributeInt(
                    android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are mapped; mirrored or other orientation values give
            // 0, as do Exif read failures.
            rotation = o == android.media.ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : o == android.media.ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : o == android.media.ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (Throwable ignored) {
        }
        // A new bitmap is made only when scaling or rotating is needed.
        if (scale < 1f || rotation != 0) {
            android.graphics.Matrix m = new android.graphics.Matrix();
            // Scaling is applied first and rotation after it; the true flag in createBitmap
            // filters the scaled pixels.
            m.postScale(scale, scale);
            m.postRotate(rotation);
            android.graphics.Bitmap transformed = android.graphics.Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // createBitmap can return the same object, so the source is recycled only when a new
            // bitmap was made.
            if (transformed != bmp) bmp.recycle();
            bmp = transformed;
        }
        File dir = new File(ctx.getCacheDir(), "prep");
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        // nanoTime gives each call its own file name inside the shared prep folder.
        File out = new File(dir, "p" + System.nanoTime() + ".jpg");
        java.io.FileOutputStream fos = null;
        try {
            fos = new java.io.FileOutputStream(out);
            // The output is always a quality-90 JPEG, including for HEIC or PNG sources.
            if (!bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, fos)) return null;
            return out;
        } catch (Throwable t) {
            android.util.Log.w("Send", "prep photo " + src.getName(), t);
            // A partly written file is removed before returning null.
            out.delete();
            return null;
        } finally {
            // The bitmap is recycled on every path once compress is done, success included.
            bmp.recycle();
            if (fos != null) try { fos.close(); } catch (Throwable ignored) { }
        }
    }

    /**
     * Reads the video's size, frame rate and codec and asks SocCaps whether the peer can play it
     * as it is. peerCaps carries the peer's /api/caps answer in body (a JSONObject), or is null
     * when the peer did not answer.
     */
    public static TranscodeDecision judgeVideo(File src, PacketHeader peerCaps) {
        // Missing or unreadable metadata leaves fields at 0, since parseInt and parseDouble return
        // 0 for null or non-numeric text.
        MediaInfo info = new MediaInfo();
        android.media.MediaMetadataRetriever r = new android.media.MediaMetadataRetriever();
        try {
            r.setDataSource(src.getPath());
            info.width = parseInt(r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info.height = parseInt(r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            info.rotation = parseInt(r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            info.bitrate = parseInt(r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE));
            info.duration = parseInt(r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION));
            // When no capture frame rate is present this rounds to 0, and the track's
            // KEY_FRAME_RATE below is tried instead.
            info.frameRate = (int) Math.round(parseDouble(r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)));
        } catch (Throwable t) {
            android.util.Log.w("Send", "video metadata " + src.getName(), t);
        } finally {
            try { r.release(); } catch (Throwable ignored) { }
        }
        // A second pass with MediaExtractor takes the mime type of the first video track as the
        // codec; later video tracks are ignored.
        android.media.MediaExtractor ex = new android.media.MediaExtractor();
        try {
            ex.setDataSource(src.getPath());
            for (int i = 0; i < ex.getTrackCount(); i++) {
                android.media.MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(android.media.MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    info.codec = mime;
                    if (info.frameRate <= 0 && f.containsKey(android.media.MediaFormat.KEY_FRAME_RATE)) {
                        info.frameRate = f.getInteger(android.media.MediaFormat.KEY_FRAME_RATE);
                    }
                    break;
                }
            }
        } catch (Throwable t) {
            android.util.Log.w("Send", "video track " + src.getName(), t);
        } finally {
            ex.release();
        }
        // A missing peer answer becomes an empty object, so fromJson sees defaults and maxWidth
        // and maxHeight go in as 0.
        org.json.JSONObject peer = peerCaps != null && peerCaps.body instanceof org.json.JSONObject
                ? (org.json.JSONObject) peerCaps.body : new org.json.JSONObject();
        ChipInfo ci = SocCaps.fromJson(peer);
        return SocCaps.planTranscode(ci, info.width, info.height, info.frameRate, info.codec,
                peer.optInt("maxWidth", 0), peer.optInt("maxHeight", 0));
    }

    /**
     * Example: " 1920 " gives 1920; null, "" or "abc" give 0.
     */
    private static int parseInt(String s) {
        try { return s == null ? 0 : Integer.parseInt(s.trim()); } catch (Throwable t) { return 0; }
    }

    private static double parseDouble(String s) {
        try { return s == null ? 0 : Double.parseDouble(s.trim()); } catch (Throwable t) { return 0; }
    }

    /**
     * Re-encodes the video to H.264 with its short side at targetShort and mbps Mbit/s: the
     * decoder renders straight into the encoder's input surface, the audio track is copied as it
     * is. Progress (0–100) goes to progress; cancelled stops it. Returns the new MP4 in the
     * cache's prep folder, or null (the caller then sends the original).
     */
    public static File prepVideo(android.content.Context ctx, File src, int targetShort, int mbps, app.transfer.TransferClient progress) {
        if (cancelled) return null;
        File dir = new File(ctx.getCacheDir(), "prep");
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        File out = new File(dir, "v" + System.nanoTime() + ".mp4");
        // Two extractors on the same file let video and audio keep separate selected tracks and
        // read positions.
        android.media.MediaExtractor video = new android.media.MediaExtractor();
        android.media.MediaExtractor audio = new android.media.MediaExtractor();
        android.media.MediaCodec decoder = null, encoder = null;
        android.media.MediaMuxer muxer = null;
        android.view.Surface surface = null;
        boolean ok = false;
        try {
            video.setDataSource(src.getPath());
            audio.setDataSource(src.getPath());
            int vTrack = -1, aTrack = -1;
            for (int i = 0; i < video.getTrackCount(); i++) {
                String mime = video.getTrackFormat(i).getString(android.media.MediaFormat.KEY_MIME);
                if (mime == null) continue;
                // Only the first video track and the first audio track are used.
                if (vTrack < 0 && mime.startsWith("video/")) vTrack = i;
                if (aTrack < 0 && mime.startsWith("audio/")) aTrack = i;
            }
            // A file with no video track yields null.
            if (vTrack < 0) return null;
            video.selectTrack(vTrack);
            android.media.MediaFormat inFmt = video.getTrackFormat(vTrack);
            int w = inFmt.getInteger(android.media.MediaFormat.KEY_WIDTH);
            int h = inFmt.getInteger(android.media.MediaFormat.KEY_HEIGHT);
            long durationUs = inFmt.containsKey(android.media.MediaFormat.KEY_DURATION)
                    ? inFmt.getLong(android.media.MediaFormat.KEY_DURATION) : 0L;
            // The rotation is not applied to the pixels; it is written as the muxer's orientation
            // hint below.
            int rotation = inFmt.containsKey("rotation-degrees") ? inFmt.getInteger("rotation-degrees") : 0;
            // The short side becomes targetShort; both sides are kept even, as encoders require.
            float scale = Math.min(1f, targetShort / (float) Math.min(w, h));
            // & ~1 clears the low bit, rounding down to even, so 853 becomes 852; the max with 2
            // keeps a side from reaching 0.
            int ow = Math.max(2, Math.round(w * scale) & ~1);
            int oh = Math.max(2, Math.round(h * scale) & ~1);

            android.media.MediaFormat outFmt = android.media.MediaFormat.createVideoFormat("video/avc", ow, oh);
            outFmt.setInteger(android.media.MediaFormat.KEY_COLOR_FORMAT,
                    android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // mbps is in megabits, so 4 gives 4,000,000 bit/s.
            outFmt.setInteger(android.media.MediaFormat.KEY_BIT_RATE, mbps * 1000 * 1000);
            outFmt.setInteger(android.media.MediaFormat.KEY_FRAME_RATE,
                    inFmt.containsKey(android.media.MediaFormat.KEY_FRAME_RATE) ? inFmt.getInteger(android.media.MediaFormat.KEY_FRAME_RATE) : 30);
            outFmt.setInteger(android.media.MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            encoder = android.media.MediaCodec.createEncoderByType("video/avc");
            encoder.configure(outFmt, null, null, android.media.MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface must be made after configure and before start; the decoder renders
            // into it, so frames reach the encoder without copying.
            surface = encoder.createInputSurface();
            encoder.start();
            decoder = android.media.MediaCodec.createDecoderByType(inFmt.getString(android.media.MediaFormat.KEY_MIME));
            decoder.configure(inFmt, surface, null, 0);
            decoder.setVideoScalingMode(android.media.MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            decoder.start();

            muxer = new android.media.MediaMuxer(out.getPath(), android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(rotation);
            int muxVideo = -1, muxAudio = -1;
            // The audio track is added now because muxer.start runs once the encoder reports its
            // format, and MediaMuxer needs all tracks before start.
            if (aTrack >= 0) {
                audio.selectTrack(aTrack);
                muxAudio = muxer.addTrack(audio.getTrackFormat(aTrack));
            }
            android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
            boolean inputDone = false, decodeDone = false, encodeDone = false;
            int lastPct = -1;
            // Each pass feeds at most one decoder input, drains at most one decoded frame and one
            // encoded buffer, each waiting up to 10 ms, until the encoder signals end of stream.
            while (!encodeDone) {
                // Cancel is checked on every pass; the finally block then releases everything and
                // deletes the partial file.
                if (cancelled) return null;
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        int n = video.readSampleData(decoder.getInputBuffer(in), 0);
                        // A negative size means the extractor is past the last sample, so an
                        // end-of-stream buffer is queued.
                        if (n < 0) {
                            decoder.queueInputBuffer(in, 0, 0, 0, android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, n, video.getSampleTime(), 0);
                            video.advance();
                        }
                    }
                }
                if (!decodeDone) {
                    int o = decoder.dequeueOutputBuffer(info, 10000);
                    if (o >= 0) {
                        boolean eos = (info.flags & android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        // Only buffers with data are rendered, which is what sends a frame to the
                        // encoder.
                        decoder.releaseOutputBuffer(o, info.size > 0);
                        if (durationUs > 0 && progress != null) {
                            // Progress is the decoded timestamp over the duration, capped at 99:
                            // 30 s into a 60 s video gives 50. It is reported only when the number
                            // changes, and never when the duration is unknown.
                            int pct = (int) Math.min(99, info.presentationTimeUs * 100 / durationUs);
                            if (pct != lastPct) {
                                lastPct = pct;
                                progress.setProgress(pct);
                            }
                        }
                        if (eos) {
                            // The decoder's end of stream is passed on to the encoder through its
                            // surface input.
                            encoder.signalEndOfInputStream();
                            decodeDone = true;
                        }
                    }
                }
                int e = encoder.dequeueOutputBuffer(info, 10000);
                if (e == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The encoder's actual output format, with its codec config, is known only at
                    // this point, so the video track is added and the muxer started here.
                    muxVideo = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                } else if (e >= 0) {
                    // Codec config buffers are skipped because that data already went in with the
                    // track format, and nothing is written before the muxer has a video track.
                    if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxVideo >= 0) {
                        muxer.writeSampleData(muxVideo, encoder.getOutputBuffer(e), info);
                    }
                    encodeDone = (info.flags & android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    encoder.releaseOutputBuffer(e, false);
                }
            }
            if (muxAudio >= 0) {
                // Audio is copied only after all the video, one sample at a time through a 1 MB
                // buffer, keeping each sample's timestamp and flags.
                java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(1 << 20);
                android.media.MediaCodec.BufferInfo ai = new android.media.MediaCodec.BufferInfo();
                while (!cancelled) {
                    int n = audio.readSampleData(buf, 0);
                    if (n < 0) break;
                    ai.set(0, n, audio.getSampleTime(), audio.getSampleFlags());
                    muxer.writeSampleData(muxAudio, buf, ai);
                    audio.advance();
                }
            }
            if (progress != null) progress.setProgress(100);
            // If a cancel came during the audio copy, ok stays false and the file is deleted.
            ok = !cancelled;
            return ok ? out : null;
        } catch (Throwable t) {
            android.util.Log.w("Send", "transcode " + src.getName(), t);
            return null;
        } finally {
            // Each stop and release is guarded on its own, so one failure does not keep the others
            // from releasing.
            try { if (decoder != null) { decoder.stop(); decoder.release(); } } catch (Throwable ignored) { }
            try { if (encoder != null) { encoder.stop(); encoder.release(); } } catch (Throwable ignored) { }
            try { if (muxer != null) { muxer.stop(); muxer.release(); } } catch (Throwable ignored) { }
            if (surface != null) surface.release();
            video.release();
            audio.release();
            // Any result other than full success removes the output file.
            if (!ok) out.delete();
        }
    }
}
