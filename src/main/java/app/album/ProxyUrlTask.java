package app.album;

import android.util.Log;

import R.Worker;
import app.transfer.LocalProxyServer;
import app.ui.callbacks.UiUtils;
import com.quavolix.partner.cast.AlbumActivity;

// Resolves a playable path for a video: a readable file, a direct URI, or a local proxy URL.
public final class ProxyUrlTask implements Runnable {
    public final AlbumActivity activity;

    public final MediaItem item;

    public final long token;


    /**
     * The main thread compares token with activity.loadToken to drop the results of superseded
     * requests.
     */
    public ProxyUrlTask(AlbumActivity activity, MediaItem item, long token) {
        this.activity = activity;
        this.item = item;
        this.token = token;
    }

    @Override

    public void run() {
        String videoSource;
        boolean viaUriParse;
        try {
            if (item.file != null && item.file.canRead()) {
                videoSource = item.file.getAbsolutePath();
                viaUriParse = false;
            } else if (item.url != null) {
                videoSource = item.url;
                viaUriParse = true;
            } else {
                // With no readable file and no URL, the item is served by name through the local
                // proxy, which is started first.
                LocalProxyServer.getInstance().start();
                videoSource = LocalProxyServer.getInstance().buildUrl(item.name);
                viaUriParse = false;
            }
        } catch (Throwable t) {
            Log.w("AlbumActivity", "proxy url", t);
            // On failure Worker gets code 1 on the main thread and no VideoSetupTask is posted.
            UiUtils.runOnMain((new Worker(this, 1)));
            return;
        }
        // The stale-request check and the VideoView setup run on the main thread.
        UiUtils.runOnMain((new VideoSetupTask(this, viaUriParse, videoSource)));
    }

}
