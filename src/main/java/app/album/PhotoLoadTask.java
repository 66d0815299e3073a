package app.album;

import android.util.Log;

import app.ui.callbacks.UiUtils;
import com.quavolix.partner.cast.AlbumActivity;

// Runnable that loads a photo on the executor thread and posts the bitmap, sample size, elapsed time and Java heap usage back to the UI.
public final class PhotoLoadTask implements Runnable {
    public final AlbumActivity activity;

    public final String path;

    public final long token;

    public final MediaItem item;


    /**
     * Holds the activity, the path to decode, the load token of the request and the item, all final,
     * for use on the executor thread.
     */
    public PhotoLoadTask(AlbumActivity activity, String path, long token, MediaItem item) {
        this.activity = activity;
        this.path = path;
        this.token = token;
        this.item = item;
    }

    @Override

    public void run() {

        String path = this.path;

        AlbumActivity activity = this.activity;

        // Stays 1 if reading the bounds fails for any reason.
        int sampleSize = 1;

        try {

            android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();

            // Bounds-only pass: fills outWidth and outHeight without allocating pixels, so the
            // sample size is known before the real decode.
            opts.inJustDecodeBounds = true;

            android.graphics.BitmapFactory.decodeFile(path, opts);

            int maxW = Math.min(activity.screenWidth, activity.tierConfig.maxImageSize);

            int maxH = Math.min(activity.screenHeight, activity.tierConfig.maxImageSize);

            sampleSize = app.album.PhotoLoader.calculateSampleSize(opts.outWidth, opts.outHeight, maxW, maxH);

        } catch (Throwable ignored) {
        }

        // Timing starts after the bounds pass, so elapsedMs covers only the bitmap load.
        long loadStart = android.os.SystemClock.elapsedRealtime();

        android.graphics.Bitmap bitmap;

        try {

            bitmap = activity.mainCache.loadBitmap(path);

        } catch (OutOfMemoryError oom) {

            // A freshly captured photo can be a huge original file. If decoding runs out
            // of memory, free what we can and skip this photo.
            Log.w("AlbumActivity", "OOM loading photo", oom);

            activity.mainCache.clearCache();

            bitmap = null;

        } catch (Throwable t) {

            Log.w("AlbumActivity", "load photo", t);

            bitmap = null;

        }

        long elapsedMs = android.os.SystemClock.elapsedRealtime() - loadStart;

        long heapMb = 0;

        try {

            Runtime rt = Runtime.getRuntime();

            // Used Java heap in whole MiB, truncated: 300 MiB total minus 45.5 MiB free reports
            // 254.
            heapMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);

        } catch (Throwable ignored) {
        }

        // Posted even when bitmap is null, so the UI gets a result for every request.
        UiUtils.runOnMain(new ImageLoadedRunnable(this, bitmap, sampleSize, elapsedMs, heapMb));

    }

}
