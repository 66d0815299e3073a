/*
 * Playback error handler: counts a dropped frame, marks playback stopped and shows an error.
 * Returning true tells MediaPlayer the error is handled, so it does not go on to call the
 * completion listener.
 */
package app.album;

import android.media.MediaPlayer;
import android.util.Log;

import com.quavolix.partner.R;
import com.quavolix.partner.cast.AlbumActivity;

/** 解码/播放错误：计一次丢帧，停止播放状态并显示错误。 */
public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    public final AlbumActivity activity;

    public VideoErrorListener(AlbumActivity a) { this.activity = a; }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int err) {
        AlbumActivity a = this.activity;
        a.droppedFrames++;
        a.playing = false;
        Log.w("AlbumActivity", "video error what=" + what + " extra=" + err);
        // At tiers 0 and 1 the slow-video tip is shown instead of the generic video error.
        a.showError(a.tier <= 1 ? R.string.tip_video_slow : R.string.tip_video_error);
        return true;
    }
}
