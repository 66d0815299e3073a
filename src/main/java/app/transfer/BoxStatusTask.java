/*
 * Background and main-thread steps for the box send page, picked by mode. Mode 0 scans box files
 * off the main thread and posts the list with its app count to the main thread. Mode 1 polls for
 * the server address and then posts either the address handler or mode 3 (the default branch) back
 * to the main thread. Modes 2 and 3 touch views, so they need the main thread.
 */
package app.transfer;

import android.view.View;

import app.network.NetUtils;
import app.ui.callbacks.UiUtils;
import com.quavolix.partner.transfer.BoxSendActivity;

/**
 * 搬运页后台 Runnable。mode 0:loadBoxApps 1:反复读本机地址 2:列表第一项拿焦点 其他:拿不到地址时刷新提示。
 */
public final class BoxStatusTask implements Runnable {
    public final int mode;
    public final BoxSendActivity activity;

    public BoxStatusTask(BoxSendActivity activity, int mode) {
        this.mode = mode; this.activity = activity;
    }

    @Override
    public void run() {
        BoxSendActivity activity = this.activity;
        switch (mode) {
            case 0: {
                // Only the app count is worked out here. The scanned list and that count go to the
                // main thread together.
                final java.util.ArrayList<BoxFile> scanned = FileStore.listBoxFiles(activity);
                int appCount = 0;
                for (int i = 0; i < scanned.size(); i++) {
                    if (scanned.get(i).isApp) appCount++;
                }
                // The list is handed over only after scanning has finished, together with its
                // count; e.g. three files of which two are apps post appCount 2.
                UiUtils.runOnMain(new androidx.profileinstaller.ScreenTask(activity, scanned, appCount, 1));
                return;
            }
            case 1: {
                String local = null;
                int tries = 0;
                // Polls at most 15 times, sleeping 300 ms after each miss, so a server that never
                // answers costs about 4.5 seconds of sleep before mode 3 reports it.
                while (tries < 15 && local == null) {
                    local = FileStore.findServerUrl();
                    if (local == null) {
                        // An interrupt ends the task without posting anything, so the address
                        // label keeps its waiting text.
                        try { Thread.sleep(300); } catch (InterruptedException e) { return; }
                    }
                    tries++;
                }
                if (local == null) {
                    UiUtils.runOnMain(new BoxStatusTask(activity, 3));
                    return;
                }
                final String url = local;
                UiUtils.runOnMain(new androidx.constraintlayout.motion.widget.PayloadTask(19, activity, url));
                return;
            }
            case 2: {
                View first = activity.appList.getChildAt(0);
                if (first != null) first.requestFocus();
                return;
            }
            default: {
                // Runs on the main thread after polling gives up: no IPv4 address gives the
                // no-Wi-Fi message, otherwise the still-starting message, and the old QR image is
                // cleared either way.
                String ip = NetUtils.getLocalIpv4();
                String msg = ip == null ? "电视没连 Wi-Fi，手机下载不了"
                        : "服务启动中，稍后自动刷新";
                activity.addressText.setText(msg);
                activity.qrImage.setImageDrawable(null);
            }
        }
    }
}
