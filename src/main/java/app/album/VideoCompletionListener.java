/*
 * Completion handler: marks playback stopped and logs the dropped-frame count and the elapsed
 * time. For a video item, it then either schedules autoNextRunnable after autoNextDelayMs or shows
 * the end-of-playback tip.
 */
package app.album;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import com.quavolix.partner.R;
import com.quavolix.partner.cast.AlbumActivity;

import app.ui.callbacks.UiUtils;

/** 视频播完：记录丢帧与耗时，然后按配置延时跳转或提示播放结束。 */
public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final AlbumActivity activity;

    public VideoCompletionListener(AlbumActivity a) { this.activity = a; }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        AlbumActivity a = this.activity;
        a.playing = false;
        // Measured from loadStartTime on the elapsedRealtime clock, which wall-clock changes do
        // not affect.
        long watched = SystemClock.elapsedRealtime() - a.loadStartTime;
        MediaItem shown = a.currentItem();
        Log.i("EtvPerf", "VID_DROP name=" + (shown == null ? "-" : shown.name)
                + " dropped=" + a.droppedFrames + " elapsed=" + watched + "ms");
        MediaItem cur = a.currentItem();
        // Only a video item continues. A null or non-video current item leaves the screen as it
        // is.
        if (cur != null && cur.isVideoFile) {
            // Without a tier config, or with autoNext off, the end tip and hint are shown and
            // nothing further is scheduled.
            if (a.tierConfig != null && a.tierConfig.autoNext) {
                a.handler.postDelayed(a.autoNextRunnable, a.tierConfig.autoNextDelayMs);
            } else {
                UiUtils.setVisible(a.errorText, true);
                a.errorText.setText(R.string.tip_play_end);
                a.updateHint();
            }
        }
    }
}
