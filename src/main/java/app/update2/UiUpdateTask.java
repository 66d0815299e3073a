/*
 * One class serves both screens. The constructor that is called fixes mode, and run branches on
 * it. In mode 1 the task is also the install callback given to installFromFile, so both callback
 * methods cast activity to the detail screen. The mode 0 constructor does not keep origText.
 */
package app.update2;

import android.widget.TextView;

import com.quavolix.partner.update.UpdateActivity;
import com.quavolix.partner.update.UpdateDetailActivity;

import java.io.File;

import app.network.InstallCallback;
import app.network.NetUtils;
import app.ui.callbacks.UiUtils;

/**
 * UI thread. Mode 0: the GitHub test of the update screen ended. Mode 1: the detail screen's
 * download ended; a good file is checked and handed to the installer.
 */
public final class UiUpdateTask implements Runnable, InstallCallback {
    public final int mode;
    public final Object activity;
    public final TextView label;
    public final boolean ok;
    public final File file;
    public final String[] error;

    public UiUpdateTask(UpdateActivity activity, TextView label, String origText, boolean reachable) {
        this.mode = 0;
        this.activity = activity;
        this.label = label;
        this.ok = reachable;
        this.file = null;
        this.error = null;
    }

    public UiUpdateTask(UpdateDetailActivity activity, boolean ok, File file, String[] error) {
        this.mode = 1;
        this.activity = activity;
        this.label = null;
        this.ok = ok;
        this.file = file;
        this.error = error;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            UpdateActivity a = (UpdateActivity) activity;
            // Cleared before the destroyed check, so the flag is reset even when the screen has
            // already closed.
            a.githubTesting = false;
            if (a.destroyed) return;
            label.setText(ok ? "GitHub 连得上，可以直接检查更新"
                    : "GitHub 连不上 · 到「下载加速」里测一下中转站");
            return;
        }
        UpdateDetailActivity a = (UpdateDetailActivity) activity;
        // The detail screen's download state is reset first, whatever the result: the flag is
        // cleared, the progress ticker stops, and the button shows its idle label again.
        a.apkFile = null;
        a.downloading = false;
        a.handler.removeCallbacks(a.progressRunnable);
        a.downloadButton.setText("下载并安装");
        // This is a failure when the worker reported one or when the file is missing or empty;
        // error[0] supplies the message when it is set.
        if (!ok || !file.exists() || file.length() == 0) {
            String msg = error[0] == null || error[0].length() == 0 ? "没下下来，请再试一次" : error[0];
            UiUtils.showToast(a, msg);
            return;
        }
        // The file is checked against the detail screen's package, so a file for another app, a
        // broken file or one needing a newer Android is rejected and deleted before install.
        ApkCheckResult check = UpdateUtils.verifyApk(a, a.packageName, file);
        if (!check.ok) {
            file.delete();
            UiUtils.showToast(a, check.message);
            return;
        }
        // The file goes to the installer, and this object then receives a denial or failure
        // callback.
        NetUtils.installFromFile(a, file, this);
    }

    @Override
    public void onUnknownSourcesDenied() {
        UpdateDetailActivity a = (UpdateDetailActivity) activity;
        UiUtils.showMessage(a, "安装包已经下好了。请在「安装未知应用」里允许「易用TV助手」，再回来点「下载并安装」");
        // The message is shown first, then the system settings page for unknown sources is opened.
        NetUtils.openUnknownSourcesSettings(a);
    }

    @Override
    public void onInstallFailed(String msg) {
        UiUtils.showToast((UpdateDetailActivity) activity, "安装失败：" + msg);
    }
}
