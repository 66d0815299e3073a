/*
 * Kind 0 reports the result of clearing files on the main thread and reloads the album. Kind 1
 * checks whether an HTTP port answers and records the answer in a shared AtomicBoolean. Which
 * constructor is used fixes the kind.
 */
package app.album;

import com.quavolix.partner.R;
import com.quavolix.partner.cast.AlbumActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import app.network.NetUtils;
import app.transfer.HttpServer;
import app.ui.callbacks.UiUtils;

public final class UiTask implements Runnable {
    public final int kind;

    public final int value;
    public final Object payload;

    public UiTask(BackgroundTask task, int deleted) {
        this.kind = 0;
        this.payload = task;
        this.value = deleted;
    }

    public UiTask(int port, AtomicBoolean ok) {
        this.kind = 1;
        this.value = port;
        this.payload = ok;
    }

    @Override
    public final void run() {
        int n = this.value;
        switch (this.kind) {
            case 0: AlbumActivity a;
                {
                // payload is the BackgroundTask that did the deletion. Its first is the activity,
                // and its second is the text shown next to the deleted count n.
                BackgroundTask wrapper = (BackgroundTask) this.payload;
                a = (AlbumActivity) wrapper.first;
                if (a.destroyed) return;
                UiUtils.showToast(a, a.getString(R.string.tip_cleared, n, (String) wrapper.second));
                a.reloadItems();
                break;
            }
            default: int port = this.value;
                AtomicBoolean portReachable = (AtomicBoolean) this.payload;
                String ip = NetUtils.getLocalIpv4();
                // The local IPv4 address is tried first, then loopback. The flag is only ever set
                // to true here, so the caller must create it as false.
                if (ip != null && HttpServer.probePort(port, ip)) portReachable.set(true);
                else if (HttpServer.probePort(port, "127.0.0.1")) portReachable.set(true);
                break;
        }
    }
}
