/*
 * Runs one of two UI steps for the box-pull screen, chosen by mode. Mode 0 reloads the peer
 * adapter from PeerRegistry's snapshot, and any other value focuses the list's first child.
 */
package app.transfer;

import android.view.View;

import com.quavolix.partner.transfer.BoxPullActivity;

public final class BoxPullTask implements Runnable {
    public final int mode;
    public final BoxPullActivity activity;

    public BoxPullTask(BoxPullActivity boxPullActivity, int mode) {
        this.mode = mode;
        this.activity = boxPullActivity;
    }

    @Override
    public final void run() {
        BoxPullActivity boxPullActivity = this.activity;
        switch (this.mode) {
            case 0:
                boxPullActivity.peerAdapter.setItems(PeerRegistry.snapshotPeers());
                return;
            default:
                View first = boxPullActivity.peerList.getChildAt(0);
                // An empty list has no child at index 0, so no view gets focus.
                if (first != null) {
                    first.requestFocus();
                    return;
                }
                return;
        }
    }
}
