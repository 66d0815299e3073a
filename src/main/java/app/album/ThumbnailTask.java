/*
 * Loads one grid thumbnail on the adapter's executor and posts the result to the main thread
 * through BackgroundTask mode 2.
 */
package app.album;

import app.ui.callbacks.UiUtils;

public final class ThumbnailTask implements Runnable {
    public final AlbumViewHolder holder;
    public final PhotoLoader loader;

    public final String path;

    public ThumbnailTask(PhotoLoader loader, String path, AlbumViewHolder holder) {
        this.loader = loader;
        this.path = path;
        this.holder = holder;
    }

    @Override
    public void run() {
        android.graphics.Bitmap b = null;
        try {
            b = loader.loadBitmap(path);
        } catch (OutOfMemoryError oom) {
            // Out of memory: free the cache and skip this tile instead of crashing.
            loader.clearCache();
        } catch (Throwable ignored) {
        }
        // The bitmap is posted even when it is null after a failure, so the main thread sees every
        // finished tile.
        final android.graphics.Bitmap fb = b;

        UiUtils.runOnMain(new BackgroundTask(2, this, fb));
    }
}
