/*
 * Click handler for two unrelated controls, whose roles are fixed by mode through the casts on the
 * Object fields. Mode 0 toggles one cleaner-list row's checked flag. Here owner is the adapter,
 * item is the ApkItem and rowOrDialog is the row's holder. Any other mode is the "remind later"
 * button of a self-update dialog. There owner is a one-element boolean array holding the download
 * state, item is the activity and rowOrDialog is the dialog.
 */
package app.apps;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.quavolix.partner.tools.ApkCleanerActivity;

import app.network.NetUtils;
import app.ui.callbacks.UiUtils;

public final class OptionClickListener implements View.OnClickListener {

    public final int mode;
    public final Object item;
    public final Object rowOrDialog;
    public final Object owner;

    public OptionClickListener(Object owner, Object item, Object rowOrDialog, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.item = item;
        this.rowOrDialog = rowOrDialog;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                ApkCleanerAdapter adapter = (ApkCleanerAdapter) owner;
                ItemViewHolder viewHolder = (ItemViewHolder) rowOrDialog;
                ApkItem data = (ApkItem) item;
                ApkCleanerActivity activity = adapter.activity;
                if (activity.cleaning) {
                    UiUtils.toast(activity, "正在清理，请稍等");
                } else {
                    // The data flag is flipped first and the box is set from it, so the model and
                    // the view cannot drift apart. The summary totals are then recomputed.
                    data.checked = !data.checked;
                    viewHolder.checkBox.setChecked(data.checked);
                    activity.refreshSummary();
                }
                break;
            default:
                boolean[] downloading = (boolean[]) owner;
                Activity dialogActivity = (Activity) item;
                Dialog updateDialog = (Dialog) rowOrDialog;
                // The dialog cannot be closed while element 0 says a download is in progress.
                if (downloading[0]) {
                    UiUtils.toast(dialogActivity, "正在下载，等它下完");
                } else {
                    if (dialogActivity != null) {
                        try {
                            // 604,800,000 ms is 7 × 24 × 3600 × 1000, one week from now.
                            long snoozeUntil = System.currentTimeMillis() + 604800000L;
                            // A failure to save is ignored, so the dialog still closes and the
                            // toast still shows, but the snooze is lost.
                            NetUtils.saveLong("self_update_snooze_until", snoozeUntil);
                        } catch (Throwable th) {
                        }
                    }
                    updateDialog.dismiss();
                    UiUtils.toast(dialogActivity, "这 7 天不再自动提醒你更新，想更的时候点「检查更新」就行");
                }
                break;
        }
    }
}
