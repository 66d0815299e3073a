/*
 * Counts buffering starts in the activity's droppedFrames and reports the first rendered video
 * frame to AlbumActivity; PreparedListener attaches it once the player is prepared.
 */
package app.album;

import android.media.MediaPlayer;

import com.quavolix.partner.cast.AlbumActivity;

public final class InfoListener implements MediaPlayer.OnInfoListener {
  public InfoListener(PreparedListener listener) {
    this.owner = listener;
  }

  public final PreparedListener owner;

  @Override
  public final boolean onInfo(MediaPlayer mp, int what, int extra) {
    PreparedListener listener = this.owner;
    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
      listener.activity.droppedFrames++;
    } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
      AlbumActivity.logFirstFrame(listener.activity);
    } 
    // Reports the event as unhandled.
    return false;
  }
}
