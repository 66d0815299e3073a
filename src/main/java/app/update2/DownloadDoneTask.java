/*
 * Built by the download worker and run on the main thread. It settles the UpdateItem's state,
 * progress and message, updates the status line, redraws the row and the update-all button, and
 * finally runs next when one was given.
 */
package app.update2;

import com.quavolix.partner.update.UpdateActivity;

import java.io.File;

import app.transfer.WorkRunnable;

/** UI thread: one row's download ended. The row becomes installable (2) or failed (3). */
public final class DownloadDoneTask implements Runnable {
    public final UpdateActivity activity;
    public final UpdateItem item;
    public final boolean ok;
    public final File file;
    public final String[] error;
    public final WorkRunnable next;

    public DownloadDoneTask(UpdateActivity activity, UpdateItem item, boolean ok, File file, String[] error,
            WorkRunnable next) {
        this.activity = activity;
        this.item = item;
        this.ok = ok;
        this.file = file;
        this.error = error;
        this.next = next;
    }

    @Override
    public final void run() {
        UpdateActivity a = activity;
        // On a closed screen nothing changes, and next is not run either.
        if (a.destroyed) return;
        a.cancelDownload();
        // Success needs both the flag and a non-empty file; a missing or empty file counts as a
        // failure even when ok is true.
        if (ok && file.exists() && file.length() > 0) {
            item.state = 2;
            item.progress = 100;
            item.errorMessage = "";
            a.statusText.setText(item.title + " 下好了，点「安装」");
        } else {
            item.state = 3;
            // error is a one-slot array filled by the worker; a null or empty message falls back
            // to a generic one.
            String msg = error[0] == null || error[0].length() == 0 ? "没下下来，请再试一次" : error[0];
            item.errorMessage = msg;
            a.statusText.setText(item.title + "：" + msg);
        }
        // The row is looked up again here; an item no longer in the list is not redrawn.
        int idx = a.items.indexOf(item);
        if (idx >= 0) a.adapter.notifyItemChanged(idx);
        a.refreshUpdateAllButton();
        if (next != null) next.run();
    }
}
