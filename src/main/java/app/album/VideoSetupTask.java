package app.album;

import android.net.Uri;
import android.util.Log;

import app.ui.callbacks.UiUtils;
import com.quavolix.partner.R;
import com.quavolix.partner.cast.AlbumActivity;

// Sets up the VideoView on the main thread once the playable path is known.
public final class VideoSetupTask implements Runnable {
    public final boolean useUri;

    public final String url;

    public final ProxyUrlTask task;


    /**
     * useUri selects setVideoURI for a URL and setVideoPath for a file or proxy path.
     */
    public VideoSetupTask(ProxyUrlTask task, boolean useUri, String url) {
        this.task = task;
        this.useUri = useUri;
        this.url = url;
    }

    @Override

    public void run() {
        ProxyUrlTask task = this.task;
        AlbumActivity activity = task.activity;
        // Ignore the result of a stale request.
        if (activity.destroyed || activity.loadToken != task.token) return;
        // Reached only for the current request of an activity that is not destroyed.
        try {

            UiUtils.setVisible(activity.progressBar, true);

            // Any current playback is stopped before the new source is set.
            activity.videoView.stopPlayback();

            if (useUri) activity.videoView.setVideoURI(Uri.parse(url));
            else activity.videoView.setVideoPath(url);

        } catch (IllegalStateException e) {

            // Both failure paths show the same error and return before the watchdog and the probe
            // are scheduled.
            Log.w("AlbumActivity", "setVideoPath", e);

            activity.showError(R.string.album_playError);

            return;

        } catch (Throwable t) {

            Log.w("AlbumActivity", "setVideoPath", t);

            activity.showError(R.string.album_playError);

            return;

        }

        // Watchdog in case playback does not start.
        activity.handler.postDelayed(activity.stallRunnable, 8000);

        // Probe the video resolution in the background.
        activity.runAsync(new MediaTask(activity, task.item, 1));

    }
}
