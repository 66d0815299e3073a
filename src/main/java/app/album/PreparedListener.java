/*
 * Reacts when the video player finishes preparing: marks the AlbumActivity as prepared, sizes the
 * video to the view, attaches an InfoListener, hides the progress bar and starts playback. If
 * starting fails it shows the play error and returns before any progress update is scheduled;
 * otherwise progress polling begins 400 ms later and the hint is refreshed.
 */
package app.album;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import app.ui.callbacks.UiUtils;

import com.quavolix.partner.R;
import com.quavolix.partner.cast.AlbumActivity;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
  public PreparedListener(AlbumActivity activity) {
    this.activity = activity;
  }

  public final AlbumActivity activity;

  @Override
  public final void onPrepared(MediaPlayer mp) {
    AlbumActivity albumActivity = this.activity;
    albumActivity.prepared = true;
    Handler handler = albumActivity.handler;
    // Removed first so the stallRunnable posted on this handler does not run after preparation has
    // completed.
    handler.removeCallbacks(albumActivity.stallRunnable);
    if (mp != null) {
      AlbumActivity.fitVideo(albumActivity, mp.getVideoWidth(), mp.getVideoHeight());
      try {
        mp.setLooping(false);
      } catch (Throwable throwable) {}
      try {
        mp.setOnInfoListener(new InfoListener(this));
      } catch (Throwable throwable) {}
    } 
    UiUtils.setShown(albumActivity.progressBar, false);
    try {
      albumActivity.videoView.start();
      albumActivity.playing = true;
    } catch (IllegalStateException exception) {
      Log.w("AlbumActivity", "start after prepared", exception);
      albumActivity.showError(R.string.album_playError);
      return;
    } catch (Throwable throwable) {
      Log.w("AlbumActivity", "start after prepared", throwable);
      albumActivity.showError(R.string.album_playError);
      return;
    } 
    handler.postDelayed(albumActivity.progressRunnable, 400L);
    albumActivity.updateHint();
  }
}
