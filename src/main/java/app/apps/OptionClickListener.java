package app.apps;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.quavolix.partner.tools.ApkCleanerActivity;

import java.util.regex.Pattern;

import app.network.NetUtils;
import app.ui.callbacks.UiUtils;
import app.update2.UpdateChecker;

/**
 * The meaning of the fields depends on the mode. Mode 0 takes the adapter, the ApkItem and the
 * ItemViewHolder. Any other mode takes a boolean[] flag, an Activity and a Dialog.
 */
public final class OptionClickListener implements View.OnClickListener {

    public final int mode;
    public final Object item;
    public final Object dialog;
    public final Object holder;

    public OptionClickListener(Object holder, Object item, Object dialog, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.item = item;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        Object holder = this.holder;
        Object item = this.item;
        Object dialog = this.dialog;
        switch (mode) {
            case 0:
                ApkCleanerAdapter adapter = (ApkCleanerAdapter) holder;
                ItemViewHolder viewHolder = (ItemViewHolder) dialog;
                ApkItem data = (ApkItem) item;
                ApkCleanerActivity activity = adapter.activity;
                if (activity.cleaning) {
                    UiUtils.toast(activity, "正在清理，请稍等");
                } else {
                    // The model and the checkbox are flipped together so they stay in sync, and
                    // then the summary is recounted.
                    data.checked = !data.checked;
                    viewHolder.checkBox.setChecked(data.checked);
                    activity.refreshSummary();
                }
                break;
            default:
                boolean[] downloading = (boolean[]) holder;
                Activity activity2 = (Activity) item;
                Dialog dialog2 = (Dialog) dialog;
                // The flag is read from the array at click time, so its current value applies.
                if (downloading[0]) {
                    UiUtils.toast(activity2, "正在下载，等它下完");
                } else {
                    Pattern pattern = UpdateChecker.NUMERIC_PATTERN;
                    if (activity2 != null) {
                        // A failed save is swallowed. The dialog still closes and the toast still
                        // shows.
                        try {
                            // 604,800,000 ms is 7 × 24 × 3,600 × 1,000, which is seven days ahead.
                            long snoozeUntil = System.currentTimeMillis() + 604800000L;
                            NetUtils.saveLong("self_update_snooze_until", snoozeUntil);
                        } catch (Throwable th) {
                        }
                    }
                    dialog2.dismiss();
                    UiUtils.toast(activity2, "这 7 天不再自动提醒你更新，想更的时候点「检查更新」就行");
                }
                break;
        }
    }
}
