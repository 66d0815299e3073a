/*
 * Runs one of three jobs for the scan screen, chosen by mode. Mode 0 waits for the local server
 * address and posts its QR image. Mode 1 shows why no address is available yet. Any other value
 * shows a connection-failed toast.
 */
package app.transfer;

import android.graphics.Bitmap;

import app.apps.BackgroundTask;
import app.network.NetUtils;
import app.ui.callbacks.UiUtils;

import com.quavolix.partner.transfer.ScanActivity;

public final class ScanTask implements Runnable {
    public final int mode;
    public final ScanActivity activity;

    public ScanTask(ScanActivity scanActivity, int mode) {
        this.mode = mode;
        this.activity = scanActivity;
    }

    @Override
    public final void run() {
        ScanActivity scanScreen = this.activity;
        switch (this.mode) {
            case 0: {
                String serverUrl = null;
                // Poll up to 15 times, 300 ms apart, until the server address is known
                for (int pollCount = 0; pollCount < 15 && serverUrl == null; pollCount++) {
                    serverUrl = FileStore.findServerUrl();
                    if (serverUrl == null) {
                        try {
                            // If every poll fails, this sleeps 15 times, about 4.5 s in all. An
                            // interrupt ends the task without posting anything.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                if (serverUrl == null) {
                    UiUtils.runOnUi(new ScanTask(scanScreen, 1));
                } else {
                    // The QR bitmap is built here, before posting, so only the finished image and
                    // URL reach BackgroundTask mode 2 on the UI.
                    Bitmap createQrBitmap = FileStore.createQrBitmap(1080, serverUrl);
                    UiUtils.runOnUi(new BackgroundTask(scanScreen, createQrBitmap, serverUrl, 2));
                }
                return;
            }
            case 1:
                // The message depends on whether a local IPv4 address exists: none means no Wi-Fi,
                // otherwise the service is still starting.
                scanScreen.addressText.setText(NetUtils.getLocalIpv4() == null ? "未连接 Wi-Fi" : "服务启动中，稍后自动刷新");
                return;
            default:
                UiUtils.toast(scanScreen, "连不上，请检查地址或对方是否在接收页");
                return;
        }
    }
}
