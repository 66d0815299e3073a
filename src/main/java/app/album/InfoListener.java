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
    if (what == 701) {
      listener.activity.droppedFrames++;
    } else if (what == 3) {
      AlbumActivity.logFirstFrame(listener.activity);
    } 
    return false;
  }
}
