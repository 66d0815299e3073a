/*
 * Keeps a target object and a kind number, and each callback method acts only for the kinds it
 * handles, casting target to the type that kind goes with. onProgress changes a download button
 * once progress reaches 100, and onItem opens a file-actions dialog for a clicked received file;
 * every other kind returns without acting.
 */
package androidx.constraintlayout.core.state;

/**
 * Holder handed to a worker, picked by kind. Kind 5: target is the ApkCleanerActivity whose scan
 * result PayloadTask task 12 applies.
 */
public final class TargetCallback implements app.update2.ProgressCallback {
    public final int kind;
    public final Object target;

    public TargetCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 13: target is the UpdateDetailActivity whose download reports percent; at 100 the button
     * says the file is being checked. (Kind 12 only hands the UpdateActivity to a check.)
     */
    @Override
    public final void onProgress(int percent) {
        // Values below 100 return early, so the text is set only on completion; a value above 100
        // also passes.
        if (kind != 13 || percent < 100) return;
        final com.quavolix.partner.update.UpdateDetailActivity act = (com.quavolix.partner.update.UpdateDetailActivity) target;
        app.ui.callbacks.UiUtils.post(new Runnable() {
            @Override
            public void run() {
                // downloading is read when the posted Runnable runs, so a download stopped in the
                // meantime leaves the button text unchanged.
                if (act.downloading) act.downloadButton.setText("下载完成，正在检查安装包…");
            }
        });
    }

    /**
     * A row of a list was clicked. Kind 9: target is the ReceiveActivity and item the FileEntry;
     * the actions dialog opens (install for an APK, open otherwise; share; delete). Kind 6 (target
     * is a BoxSendActivity) is read by ItemClickListener directly.
     */
    public final void onItem(Object item) {
        switch (kind) {
            case 9: {
                com.quavolix.partner.transfer.ReceiveActivity activity =
                        (com.quavolix.partner.transfer.ReceiveActivity) target;
                app.transfer.FileEntry entry = (app.transfer.FileEntry) item;
                // Locale.US keeps the lower-casing independent of the device language, so a name
                // ending in ".APK" also counts as an APK.
                boolean isApk = entry.name.toLowerCase(java.util.Locale.US).endsWith(".apk");
                new androidx.appcompat.app.AlertDialog.Builder(activity)
                        .setTitle(entry.name)
                        .setItems(new String[]{isApk ? "安装" : "打开", "分享", "删除"},
                                new app.transfer.FileActionListener(activity, isApk, entry))
                        .show();
                break;
            }
            default:
                break;
        }
    }
}
