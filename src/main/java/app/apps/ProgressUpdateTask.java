/*
 * Pushes download progress into one of two screens, chosen by mode, from a bytes-so-far and total
 * snapshot. Mode 0 updates the push-install bar and text. Any other mode updates the receive
 * screen and adds a transfer rate. The rate is worked out from rateSampleTime and rateSampleBytes,
 * which live on ReceiveActivity and which InstallFinishTask resets when a transfer starts.
 */
package app.apps;

import com.quavolix.partner.tools.PushInstallActivity;
import com.quavolix.partner.transfer.ReceiveActivity;

import app.network.FormatUtils;
import app.text.StringUtils;
import app.transfer.InstallCallback;

public final class ProgressUpdateTask implements Runnable {

    public final int mode;

    public final Object target;
    public final long downloaded;
    public final long total;

    public ProgressUpdateTask(Object target, long downloaded, long total, int mode) {
        this.mode = mode;
        this.target = target;
        this.downloaded = downloaded;
        this.total = total;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                PushInstallActivity activity = (PushInstallActivity) target;
                long downloaded = this.downloaded;
                long total = this.total;
                // After the screen is destroyed, the update is dropped rather than applied to its
                // views.
                if (activity.destroyed) {
                    break;
                }
                if (total > 0L) {
                    // Math.min caps the value at 100 when more bytes arrive than announced. For
                    // example, 3 MB of 12 MB gives 25.
                    int percent = (int) Math.min(100L, downloaded * 100L / total);
                    activity.progressBar.setProgress(percent);
                    String status = percent + "% · " + app.network.FormatUtils.formatBytes(downloaded) + " / " + app.network.FormatUtils.formatBytes(total);
                    activity.stateText.setText(status);
                } else {
                    activity.progressBar.setProgress(0);
                    activity.stateText.setText("已下载 " + app.network.FormatUtils.formatBytes(downloaded));
                }
                break;
            default:
                InstallCallback callback = (InstallCallback) target;
                long downloadedBytes = this.downloaded;
                long totalBytes = this.total;
                int percentDone = FormatUtils.percentOf(downloadedBytes, totalBytes);
                ReceiveActivity receivePage = callback.activity;
                receivePage.progressBar.setProgress(percentDone);
                long now = System.currentTimeMillis();
                long elapsed = now - receivePage.rateSampleTime;
                String barText = percentDone + "% · " + FormatUtils.formatBytes(downloadedBytes) + " / " + FormatUtils.formatBytes(totalBytes);
                // Refresh the transfer rate at most every 100 ms.
                if (elapsed >= 100L) {
                    // delta is the number of bytes since the last sample. For example, 200,000
                    // bytes over 250 ms gives 200,000 × 1000 / 250 = 800,000 bytes per second.
                    long delta = downloadedBytes - receivePage.rateSampleBytes;
                    // A negative delta, meaning the count went backwards, skips the rate for this
                    // update, but the sample is still moved forward.
                    if (delta >= 0L) {
                        barText = StringUtils.appendText(barText, " · ").append(FormatUtils.formatRate(delta * 1000L / elapsed)).toString();
                    }
                    // The sample is only replaced when at least 100 ms have passed. Calls that
                    // come sooner keep the old sample, so the next measurement spans a longer
                    // window.
                    receivePage.rateSampleTime = now;
                    receivePage.rateSampleBytes = downloadedBytes;
                }
                receivePage.footerText.setText(barText);
                break;
        }
    }
}
