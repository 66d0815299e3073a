/*
 * Keeps a video's width and height so that the static AlbumActivity.fitVideo can be called again
 * later with the same numbers from whatever queue this is posted to.
 */
package app.album;

import com.quavolix.partner.cast.AlbumActivity;

/** 播放区尚未布局时，等它有了尺寸再按同一视频尺寸重新适配。 */
public final class FitVideoRunnable implements Runnable {
    public final AlbumActivity activity;
    public final int videoWidth;
    public final int videoHeight;

    public FitVideoRunnable(AlbumActivity activity, int videoWidth, int videoHeight) {
        this.activity = activity;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    @Override
    public final void run() {
        AlbumActivity.fitVideo(activity, videoWidth, videoHeight);
    }
}
