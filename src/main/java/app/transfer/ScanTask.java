package app.transfer;

import android.graphics.Bitmap;

import app.apps.BackgroundTask;
import app.network.NetUtils;
import app.ui.callbacks.UiUtils;

import com.quavolix.partner.transfer.ScanActivity;

/**
 * Mode picks the work: 0 polls for the server address and then posts to the UI thread, 1 shows a
 * status hint, and any other value shows a connect-failure toast.
 */
public final class ScanTask implements Runnable {
    public final int mode;
    public final ScanActivity activity;

    public ScanTask(ScanActivity scanActivity, int mode) {
        this.mode = mode;
        this.activity = scanActivity;
    }

    @Override
    public final void run() {
        ScanActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                String url = null;
                // Poll up to 15 times, 300 ms apart, until the server address is known
                for (int attempt = 0; attempt < 15 && url == null; attempt++) {
                    // Each miss costs a 300 ms sleep, so a server that never answers gives up
                    // after about 4.5 s (15 × 300 ms).
                    url = FileStore.findServerUrl();
                    if (url == null) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            // Interruption ends the poll without posting anything to the UI.
                            return;
                        }
                    }
                }
                if (url == null) {
                    // No address after all tries: mode 1 explains why instead of showing a QR
                    // code.
                    UiUtils.runOnUi(new ScanTask(activity, 1));
                } else {
                    // The bitmap is built here, before posting, so only the ready image goes to
                    // the UI thread.
                    Bitmap qr = FileStore.createQrBitmap(1080, url);
                    UiUtils.runOnUi(new BackgroundTask(activity, qr, url, 2));
                }
                return;
            }
            case 1:
                // The hint tells "no local IPv4" apart from "service still starting".
                activity.addressText.setText(NetUtils.getLocalIpv4() == null ? "未连接 Wi-Fi" : "服务启动中，稍后自动刷新");
                return;
            default:
                UiUtils.toast(activity, "连不上，请检查地址或对方是否在接收页");
                return;
        }
    }
}
