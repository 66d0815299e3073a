/*
 * Runs on the main thread when a catalog download ends. It clears the row's downloading flag, then
 * either refreshes the row and passes the file to onDownloaded, or deletes the file, marks the row
 * for retry and shows the error in both the status line and a toast.
 */
package app.update2;

import com.quavolix.partner.update.RecAppsActivity;

import java.io.File;

import app.ui.callbacks.UiUtils;

/** UI thread: a catalog row's download ended; a good file goes on to the check and installer. */
public final class DownloadResultTask implements Runnable {
    public final RecAppsActivity activity;
    public final boolean ok;
    public final File file;
    public final int position;
    public final String[] error;
    public final AppInfo app;

    public DownloadResultTask(RecAppsActivity activity, boolean ok, File file, int position, String[] error, AppInfo app) {
        this.activity = activity;
        this.ok = ok;
        this.file = file;
        this.position = position;
        this.error = error;
        this.app = app;
    }

    @Override
    public final void run() {
        RecAppsActivity a = activity;
        if (a.destroyed) return;
        // Cleared first, so both branches leave the row idle. position indexes the adapter's
        // arrays.
        a.adapter.downloading[position] = false;
        if (ok && file.exists() && file.length() > 0) {
            a.adapter.refreshItem(position);
            a.statusText.setText(app.name + " 下好了，正在打开安装界面");
            a.onDownloaded(position, file, app);
            return;
        }
        // The partial file is deleted so that a later refreshItem, which treats any non-empty file
        // as downloaded, does not offer to install it.
        file.delete();
        a.adapter.markFailed(position);
        String msg = error[0] == null || error[0].length() == 0 ? "没下下来，请再试一次" : error[0];
        a.statusText.setText(app.name + "：" + msg);
        UiUtils.toast(a, msg);
    }
}
