/*
 * Runs on the UI thread after a verified download and chooses between two install paths by silent.
 * Without silent, it opens the system installer through NetUtils.installFromFile, and a
 * SelfUpdateInstallCallback reports denial or failure. With silent, it shows a wait message and an
 * InstallStepTask performs the install. The views and the downloading flag are passed along so
 * whichever step ends the attempt can restore the dialog.
 */
package app.update2;

import android.app.Activity;
import android.widget.TextView;

import java.io.File;

import com.quavolix.partner.R;
import app.network.NetUtils;
import app.ui.callbacks.UiUtils;

/**
 * 下载完成后在 UI 线程上安装：silent 时在后台线程静默安装，否则打开系统安装界面。
 */
public final class InstallRunnable implements Runnable {
    public final Activity activity;
    public final TextView progressText;
    public final boolean silent;
    public final File updateApk;
    public final TextView statusText;
    public final TextView sizeText;
    public final TextView hintText;
    public final boolean[] downloading;

    public InstallRunnable(Activity activity, TextView progressText, boolean silent, File updateApk, TextView statusText,
            TextView sizeText, TextView hintText, boolean[] downloading) {
        this.activity = activity;
        this.progressText = progressText;
        this.silent = silent;
        this.updateApk = updateApk;
        this.statusText = statusText;
        this.sizeText = sizeText;
        this.hintText = hintText;
        this.downloading = downloading;
    }

    @Override
    public final void run() {
        // Skips every UI update when the activity is finishing.
        if (activity.isFinishing()) return;
        // Shows 100% first; the non-silent branch overwrites it right away with its own text.
        progressText.setText(activity.getString(R.string.update_downloading_percent, 100));
        if (!silent) {
            progressText.setText("安装包下好了，正在打开系统安装界面…");
            // 回调或异常已经处理过界面时置为 true
            final boolean[] handled = new boolean[] {false};
            try {
                NetUtils.installFromFile(activity, updateApk, new SelfUpdateInstallCallback(handled, statusText, progressText,
                        downloading, sizeText, hintText, activity));
            } catch (Throwable t) {
                // Marks the attempt as handled so the success guidance below does not replace the
                // retry state.
                handled[0] = true;
                UpdateUtils.showRetryState(activity, progressText, statusText, sizeText, hintText, "安装没成功：打不开系统安装界面", downloading);
            }
            // The manual-install guidance shows only if neither the callback nor an exception
            // reported a problem. The flag is read right after installFromFile returns, so it
            // reflects only callbacks made during that call.
            if (!handled[0]) {
                progressText.setText("已经打开安装界面：点「安装」，装完需要手动打开一次");
                statusText.setText("这台设备没有 root，系统要求每次安装都由你自己点一下「安装」。");
                UiUtils.toastLong(activity, "装完需要手动打开一次「易用TV助手」");
                return;
            }
            return;
        }
        // InstallStepTask runs on its own thread so the silent install does not block the UI
        // thread.
        progressText.setText("正在安装，装好会自动重新打开，不用你动手…");
        statusText.setText("装的时候屏幕可能会黑一下，属正常现象。");
        new Thread(new InstallStepTask(updateApk, activity, progressText, statusText, sizeText, hintText, downloading),
                "self-update-silent").start();
    }
}
