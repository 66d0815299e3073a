/*
 * Background work for AlbumActivity. Mode 0 loads the item's image through mainCache and clears
 * the cache on OutOfMemoryError. Other modes read the video's width and height with
 * MediaMetadataRetriever and compare them with a 16:9 frame at the tier's height limit. When
 * either side is over, Worker mode 2 is posted to the main thread. Every failure is swallowed, and
 * the retriever is always released.
 */
package app.album;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import R.Worker;
import app.ui.callbacks.UiUtils;
import com.quavolix.partner.cast.AlbumActivity;

// Mode 0 preloads the item's photo; any other mode probes the video resolution.
public final class MediaTask implements Runnable {
    public final int mode;

    public final AlbumActivity activity;

    public final MediaItem item;


    public MediaTask(AlbumActivity activity, MediaItem item, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
    }

    @Override

    public void run() {
        switch (mode) {
            case 0: {
                AlbumActivity activity = this.activity;
                MediaItem item = this.item;
                try {
                    // The returned bitmap is not used here.
                    activity.mainCache.loadBitmap(item.getPlayableUrl());
                } catch (OutOfMemoryError ignored) {
                    // Out of memory while preloading: free what we can and move on.
                    activity.mainCache.clearCache();
                } catch (Throwable ignored) {
                }
                break;
            }

            default: {
                AlbumActivity activity = this.activity;
                MediaItem item = this.item;
                MediaMetadataRetriever retriever = null;
                // Any failure here is a non-critical probe and is just skipped.
                try {
                    // The retriever is created inside the try, so the finally block releases it
                    // even after the early return for an item with no source.
                    retriever = new MediaMetadataRetriever();

                    java.io.File file = item.file;
                    // The source order matches the first two steps of getPlayableUrl; an item with
                    // neither a readable file nor a URL is skipped.
                    if (file != null && file.canRead()) {
                        retriever.setDataSource(file.getAbsolutePath());
                    } else if (item.url != null) {
                        retriever.setDataSource(activity, Uri.parse(item.url));
                    } else {
                        return;
                    }

                    // Read the video resolution to check it against the configured limit.
                    int w = 0;
                    try {
                        String v = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        // Missing or non-numeric metadata leaves the value at 0. A side of 0 is
                        // treated as unknown and is never counted as too big.
                        if (v != null) w = Integer.parseInt(v.trim());
                    } catch (Throwable ignored) {
                    }
                    int h = 0;
                    try {
                        String v = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        if (v != null) h = Integer.parseInt(v.trim());
                    } catch (Throwable ignored) {
                    }
                    PlayerSettings tc = activity.tierConfig;
                    // Without a tierConfig, the limit is 720.
                    int heightLimit = (tc != null ? tc.maxVideoHeight : 720);
                    // Widest 16:9 frame allowed at that height.
                    int widthLimit = heightLimit * 16 / 9;
                    // Example with a limit of 720: a 1920x1080 video has h 1080 > 720, so it is
                    // flagged. A portrait 1080x1920 has w 1080 <= 1280 but h 1920 > 720, so it is
                    // flagged too.
                    final boolean tooBigY = (h > 0 && h > heightLimit);
                    final boolean tooBigW = (w > 0 && w > widthLimit);
                    // If either side exceeds the limit, notify the UI.
                    if (tooBigY || tooBigW) {
                        // The notice is posted to the main thread because this runs on a worker
                        // thread.
                        UiUtils.runOnMain(new Worker(this, 2));
                    }
                } catch (Throwable ignored) {
                } finally {
                    try {
                        // Release is guarded so that a failure while closing cannot escape the
                        // task.
                        if (retriever != null) retriever.release();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

}
