/*
 * Runs on completion of one of two transfers, chosen by mode. Mode 0 finishes a push-install
 * download: it fills the bar, shows the size, checks install permission, then passes the file to
 * the system installer. Any other mode prepares the receive screen for a new incoming file. The
 * Object fields are cast according to mode, so a target or file of the wrong type throws
 * ClassCastException.
 */
package app.apps;

import com.quavolix.partner.tools.PushInstallActivity;
import com.quavolix.partner.transfer.ReceiveActivity;

import common.InstallFeedback;
import app.network.FormatUtils;
import app.network.NetUtils;
import app.transfer.InstallCallback;
import app.ui.callbacks.UiUtils;

import java.io.File;

public final class InstallFinishTask implements Runnable {

    public final int mode;

    public final Object target;
    public final long size;
    public final Object file;

    public InstallFinishTask(Object target, long size, Object file, int mode) {
        this.mode = mode;
        this.target = target;
        this.size = size;
        this.file = file;
    }

    @Override
    public final void run() {
        long size = this.size;
        Object file = this.file;
        Object target = this.target;
        switch (mode) {
            case 0:
                PushInstallActivity activity = (PushInstallActivity) target;
                File targetFile = (File) file;
                long fileSize = size;
                activity.progressBar.setProgress(100);
                // The status line is set before the installer opens, so it stays visible when the
                // user returns.
                activity.stateText.setText("下载完成，共 " + app.network.FormatUtils.formatBytes(fileSize) + "，正在打开安装器…");
                activity.checkInstallPermission();
                // The feedback object is created with code 10 and passed to installFromFile so
                // that install results reach the activity.
                InstallFeedback install = new InstallFeedback(activity, 10);
                NetUtils.installFromFile(activity, targetFile, install);
                activity.setStatus("已交给系统安装器。如果弹出「是否安装」，用遥控器选「安装」即可。\n\n装完如果没自动返回，按返回键回到这里。");
                break;
            default:
                InstallCallback callback = (InstallCallback) target;
                // In this mode the file field carries a String, which is shown as the hint text.
                String url = (String) file;
                ReceiveActivity receivePage = callback.activity;
                receivePage.hintText.setText(url);
                receivePage.progressBar.setProgress(0);
                // Resetting rateSampleTime and rateSampleBytes restarts the rate calculation in
                // ProgressUpdateTask at zero bytes from this moment.
                receivePage.rateSampleTime = System.currentTimeMillis();
                receivePage.rateSampleBytes = 0L;
                // The footer starts in the same "percent · bytes / total" form that
                // ProgressUpdateTask later refreshes.
                receivePage.footerText.setText("0% · 0 B / " + FormatUtils.formatBytes(size));
                UiUtils.setVisible(receivePage.sharePanel, true);
                break;
        }
    }
}
