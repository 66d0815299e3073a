/*
 * Handles the two dialogs for one saved subscription. Mode 0 is the action menu, where item 0
 * reconverts, item 1 loads the entry into the edit form, and anything else opens a delete
 * confirmation. That confirmation is another instance in mode 1, which removes the entry from
 * SubscriptionStore and refreshes the list.
 */
package app.proxy.subscription;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.quavolix.partner.R;
import com.quavolix.partner.subs.SubsActivity;

import app.ui.callbacks.UiUtils;

public final class SubsDialogHandler implements DialogInterface.OnClickListener {
    /** 0: 重新转换/编辑/删除 操作菜单; 1: 删除确认 */
    public final int mode;
    public final SubsActivity activity;
    public final Subscription entry;

    public SubsDialogHandler(SubsActivity activity, Subscription entry, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                if (which == 0) {
                    // The push to a client afterwards uses the URL converted here.
                    activity.currentUrl = entry.url;
                    SubsHelper.startConvert(activity, entry.url);
                    return;
                } else if (which == 1) {
                    // Loads the entry into the form and keeps its original URL in previousUrl, so
                    // a later submit can tell which entry is being edited even if the URL is
                    // changed.
                    activity.urlInput.setText(entry.url);
                    activity.nameInput.setText(entry.name);
                    activity.previousUrl = entry.url;
                    activity.submitButton.setText("更新");
                    activity.urlInput.requestFocus();
                    return;
                } else {
                    // The confirmation reuses this class in mode 1 for the same entry; Cancel has
                    // no listener and only closes the dialog.
                    new AlertDialog.Builder(activity)
                            .setTitle("删除订阅")
                            .setMessage(SubsHelper.maskUrl(entry.url))
                            .setPositiveButton(R.string.subs_delete_confirm, new SubsDialogHandler(activity, entry, 1))
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                    return;
                }
            default:
                // Removal is keyed by URL. Once the last row is gone, focus moves to the submit
                // button because no list row remains to hold it.
                SubscriptionStore.removeSubscription(entry.url);
                activity.refreshList();
                if (activity.subscriptions.isEmpty()) {
                    activity.submitButton.requestFocus();
                }
                UiUtils.showToast(activity, activity.getString(R.string.subs_deleted));
                return;
        }
    }
}
