/*
 * Posted with delays on the screen's handler. Each kind reads and writes fields of UpdateActivity
 * on the main thread, and a destroyed screen ends every kind at once. Kind 2 reschedules itself,
 * so it keeps running until currentItem or currentFile is cleared or the screen is destroyed.
 */
package app.update2;

import com.quavolix.partner.update.UpdateActivity;

import app.network.FormatUtils;
import app.ui.callbacks.UiUtils;

/**
 * Timed jobs of the update screen: 0 gives up waiting for the network location (7 s), 1 ends a
 * check that ran too long (150 s), 2 refreshes the download row every 0.5 s.
 */
public final class UpdateTimerTask implements Runnable {
    public final UpdateActivity activity;
    public final int kind;

    public UpdateTimerTask(UpdateActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        UpdateActivity a = activity;
        if (a.destroyed) return;
        switch (kind) {
            case 0:
                // geoResolved keeps this from acting twice: if the location already arrived, the
                // timeout does nothing; otherwise a check that was waiting for it starts now.
                if (a.geoResolved) return;
                a.geoResolved = true;
                a.refreshNetworkText();
                if (a.waitingGeo) {
                    a.waitingGeo = false;
                    a.startCheck();
                }
                return;
            case 1:
                // Only a check that is still running is ended; after a finished check the screen
                // is left as it is.
                if (!a.checking) return;
                a.checking = false;
                a.checkButton.setText("检查更新");
                UiUtils.setVisible(a.progressBar, false);
                a.statusText.setText("检查超时了，请检查一下网络后再点「检查更新」");
                return;
            default: {
                UpdateItem item = a.currentItem;
                java.io.File file = a.currentFile;
                if (item == null || file == null) return;
                long now = System.currentTimeMillis();
                long got = file.exists() ? file.length() : 0L;
                long dt = now - a.downloadStartedAt;
                // Speed is measured over windows of at least 400 ms: 600000 new bytes over 500 ms
                // gives 1200000 bytes per second before formatting.
                if (dt >= 400) {
                    item.speedText = FormatUtils.formatRate((got - a.downloadedBytes) * 1000 / Math.max(1L, dt));
                    a.downloadedBytes = got;
                    a.downloadStartedAt = now;
                }
                // The percentage comes from the file's length, capped at 100. With an unknown
                // size, progress stays as the download callback last set it.
                if (item.size > 0) item.progress = (int) Math.min(100, got * 100 / item.size);
                int idx = a.items.indexOf(item);
                // The progress payload asks the adapter for a partial rebind of that row only.
                if (idx >= 0) a.adapter.notifyItemChanged(idx, "progress");
                a.handler.postDelayed(this, 500);
                return;
            }
        }
    }
}
