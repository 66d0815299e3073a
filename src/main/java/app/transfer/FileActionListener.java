/*
 * Handles a choice from the action dialog for one received file. Index 0 opens the file, or
 * installs it in preview mode; index 1 shares it; any other index asks for confirmation before
 * deleting. Every branch first resolves the file through the activity's uriOf, and a null result
 * is treated as a file still being transferred. Failures to start another app are caught and shown
 * as a toast rather than thrown.
 */
package app.transfer;

import android.content.DialogInterface;
import android.content.Intent;

import com.quavolix.partner.R;
import com.quavolix.partner.transfer.ReceiveActivity;

import app.ui.callbacks.UiUtils;
import app.proxy.subscription.DialogChoiceHandler;

/**
 * 「收到的文件」里一行的点击动作弹窗：打开或安装、分享、删除。
 */
public final class FileActionListener implements DialogInterface.OnClickListener {

    public final ReceiveActivity activity;
    public final boolean previewMode;
    public final FileEntry item;

    public FileActionListener(ReceiveActivity activity, boolean previewMode, FileEntry item) {
        this.activity = activity;
        this.previewMode = previewMode;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        final ReceiveActivity a = activity;
        final FileEntry e = item;
        final String name = e.name;
        // w is the index of the clicked item, so the dialog's items must stay in the order open,
        // share, delete.
        if (w == 0) {
            if (previewMode) {
                // 安装：优先用 URI，取不到时用文件本身。
                android.net.Uri uri = a.uriOf(e);
                // The InstallCallback mode records which source was used: 1 for the URI, 2 for the
                // file itself.
                if (uri != null) {
                    app.network.NetUtils.installFromUri(a, uri, new InstallCallback(a, 1));
                } else if (e.file != null) {
                    app.network.NetUtils.installFromFile(a, e.file, new InstallCallback(a, 2));
                } else {
                    UiUtils.toast(a, "文件还在传输中，稍后再试");
                }
                return;
            }
            android.net.Uri uri = a.uriOf(e);
            if (uri == null) {
                UiUtils.toast(a, "文件还在传输中，稍后再试");
                return;
            }
            try {
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.setDataAndType(uri, ReceiveActivity.mimeTypeOf(name));
                // The read grant lets the app that receives the intent read the content URI it is
                // handed.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                a.startActivity(it);
            } catch (Exception ex) {
                UiUtils.toast(a, "没有能打开这个文件的应用");
            }
        } else if (w == 1) {
            android.net.Uri uri = a.uriOf(e);
            if (uri == null) {
                UiUtils.toast(a, "文件还在传输中，稍后再试");
                return;
            }
            try {
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setType(ReceiveActivity.mimeTypeOf(name));
                it.putExtra(Intent.EXTRA_STREAM, uri);
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                a.startActivity(Intent.createChooser(it, "分享 " + name));
            } catch (Exception ex) {
                UiUtils.toast(a, "分享失败");
            }
        } else {
            // Deleting needs a second confirmation that shows the name and formatted size. Only
            // the positive button acts; the negative one just closes the dialog.
            new androidx.appcompat.app.AlertDialog.Builder(a)
                    .setTitle("删除文件")
                    .setMessage("将删除 " + name + "（" + app.network.FormatUtils.formatBytes(e.size) + "），删除后无法恢复。")
                    .setPositiveButton(R.string.tv_del, new DialogChoiceHandler(a, e, 2))
                    .setNegativeButton(R.string.tv_cancel, null)
                    .show();
        }
    }
}
