/*
 * Shows the result of a background photo decode on the screen. It carries the bitmap and the
 * sample, cost and heap figures measured during the decode. It shows the image or an error,
 * applies the tier's fade-in, and logs a performance line.
 */
package app.album;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.quavolix.partner.R;
import com.quavolix.partner.cast.AlbumActivity;

import app.ui.callbacks.UiUtils;

/** 图片后台解码完成后显示结果，并在配置允许时淡入。 */
public final class ImageLoadedRunnable implements Runnable {
    public final PhotoLoadTask owner;
    public final Bitmap bitmap;
    public final int sample;
    public final long costMs;
    public final long heapMb;

    public ImageLoadedRunnable(PhotoLoadTask owner, Bitmap bitmap, int sample, long costMs, long heapMb) {
        this.owner = owner;
        this.bitmap = bitmap;
        this.sample = sample;
        this.costMs = costMs;
        this.heapMb = heapMb;
    }

    @Override
    public final void run() {
        PhotoLoadTask task = this.owner;
        AlbumActivity a = task.activity;
        // A token mismatch means a newer load has started, so the result is dropped and a slow
        // decode cannot overwrite the current item.
        if (a.destroyed || task.token != a.loadToken) return;
        Bitmap b = this.bitmap;
        UiUtils.setVisible(a.progressBar, false);
        // A null bitmap means the decode failed, so the image is hidden and the error text is
        // shown.
        if (b == null) {
            UiUtils.setVisible(a.errorText, true);
            a.errorText.setText(R.string.tip_image_failed);
            UiUtils.setVisible(a.imageView, false);
        } else {
            UiUtils.setVisible(a.errorText, false);
            UiUtils.setVisible(a.imageView, true);
            try {
                a.imageView.setImageBitmap(b);
            } catch (Throwable t) {
                UiUtils.setVisible(a.errorText, true);
                a.errorText.setText(R.string.tip_image_failed);
            }
            // 配置了时长时淡入，否则直接完全显示。
            View fade = a.imageView;
            try {
                // With a positive fadeInMs, alpha starts at 0 and animates to 1. Any exception
                // forces full alpha, so the image is never left invisible.
                if (a.tierConfig != null && a.tierConfig.fadeInMs > 0) {
                    fade.setAlpha(0f);
                    fade.animate().alpha(1f).setDuration(a.tierConfig.fadeInMs).start();
                } else {
                    fade.setAlpha(1f);
                }
            } catch (Throwable t) {
                try { fade.setAlpha(1f); } catch (Throwable ignored) {}
            }
        }
        // Pixel size is logged as 0x0 when there is no bitmap.
        Log.i("EtvPerf", "IMG_LOAD name=" + task.item.name + " sample=" + this.sample
                + " px=" + (b == null ? "0x0" : b.getWidth() + "x" + b.getHeight())
                + " cost=" + this.costMs + "ms heap=" + this.heapMb + "MB");
    }
}
