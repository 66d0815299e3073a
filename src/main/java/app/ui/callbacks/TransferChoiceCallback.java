package app.ui.callbacks;

import com.quavolix.partner.ui.HomeActivity;

/**
 * Routes the transfer dialog choice to a screen, chosen by class name according to boxMode.
 */
public final class TransferChoiceCallback implements OnChoiceListener {
    public final boolean boxMode;
    public final HomeActivity activity;
    public TransferChoiceCallback(HomeActivity activity, boolean boxMode) { this.activity = activity; this.boxMode = boxMode; }
    @Override public void select(int choice) {
        HomeActivity self = activity;
        // Only choice 1 takes the first branch. Every other index takes the second.
        boolean mode = choice == 1;
        if (mode) {
            String pullTarget = boxMode ? "com.quavolix.partner.transfer.BoxSendActivity" : "com.quavolix.partner.transfer.BoxPullActivity";
            self.openActivityByName(pullTarget, null);
        } else {
            String sendTarget = boxMode ? "com.quavolix.partner.transfer.ReceiveActivity" : "com.quavolix.partner.transfer.SendActivity";
            boolean result = self.openActivityByName(sendTarget, null);
            // Only this branch reports a launch that failed.
            if (!result) { String msg = "传文件"; UiUtils.showToast(self, msg); }
        }
    }
}
