/*
 * Runs one of two UI steps for SendActivity, chosen by mode. Mode 0 reloads the device list from
 * PeerRegistry's snapshot. Any other value ends a send run: it clears sending, deletes temp files
 * and, in mirror mode, returns to page 1.
 */
package app.transfer;

import com.quavolix.partner.transfer.SendActivity;

public final class SendTask implements Runnable {
    public final int mode;
    public final SendActivity activity;

    public SendTask(SendActivity sendActivity, int mode) {
        this.mode = mode;
        this.activity = sendActivity;
    }

    @Override
    public final void run() {
        SendActivity sendActivity = this.activity;
        switch (this.mode) {
            case 0:
                sendActivity.deviceAdapter.setItems(PeerRegistry.snapshotPeers());
                return;
            default:
                sendActivity.sending = false;
                sendActivity.deleteTempFiles();
                if (sendActivity.mirrorMode) {
                    sendActivity.showPage(1);
                    return;
                }
                return;
        }
    }
}
