package app.transfer;

import android.view.View;

import com.quavolix.partner.transfer.BoxPullActivity;

import java.util.ArrayList;

/**
 * Mode 0 refills peerAdapter from a PeerRegistry snapshot. Other modes move focus to the first row
 * of peerList.
 */
public final class BoxPullTask implements Runnable {
    public final int mode;
    public final BoxPullActivity activity;

    public BoxPullTask(BoxPullActivity boxPullActivity, int i) {
        this.mode = i;
        this.activity = boxPullActivity;
    }

    @Override
    public final void run() {
        BoxPullActivity boxPullActivity = this.activity;
        switch (this.mode) {
            case 0:
                int i = BoxPullActivity.NO_FLAGS;
                boxPullActivity.getClass();
                ArrayList<Device> snapshotPeers = PeerRegistry.snapshotPeers();
                boxPullActivity.peerAdapter.setItems(snapshotPeers);
                return;
            default:
                View childAt = boxPullActivity.peerList.getChildAt(0);
                // The first child is null while no rows are laid out; focus is then left alone.
                if (childAt != null) {
                    childAt.requestFocus();
                    return;
                }
                return;
        }
    }
}
