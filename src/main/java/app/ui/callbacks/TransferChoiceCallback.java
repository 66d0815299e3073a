/*
 * Opens a transfer screen by class name for the picked option; boxMode swaps which pair of screens
 * is used.
 */
package app.ui.callbacks;

import com.quavolix.partner.ui.HomeActivity;

public final class TransferChoiceCallback implements OnChoiceListener {
    public final boolean boxMode;
    public final HomeActivity activity;
    public TransferChoiceCallback(HomeActivity activity, boolean boxMode) { this.activity = activity; this.boxMode = boxMode; }
    @Override public void select(int choice) {
        // Choice 1 ignores whether opening succeeded; every other choice shows a toast when the
        // target cannot be opened.
        if (choice == 1) {
            String pullTarget = boxMode ? "com.quavolix.partner.transfer.BoxSendActivity" : "com.quavolix.partner.transfer.BoxPullActivity";
            activity.openActivityByName(pullTarget, null);
        } else {
            String sendTarget = boxMode ? "com.quavolix.partner.transfer.ReceiveActivity" : "com.quavolix.partner.transfer.SendActivity";
            boolean result = activity.openActivityByName(sendTarget, null);
            if (!result) { UiUtils.showToast(activity, "传文件"); }
        }
    }
}
