/*
 * Marks one row of the send list as sending or sent, then asks TransferTaskAdapter to rebind it.
 * The state values match the adapter's bind branches.
 */
package app.transfer;

import java.util.ArrayList;

import net.jalvovia.ProgressTracker;

/** 单个条目发送状态更新。 */
public final class StatusUpdateTask implements Runnable {
    public final ProgressTracker owner;
    public final int position;
    public final int mode; // 0=running, other=sent

    public StatusUpdateTask(ProgressTracker owner, int position, int mode) {
        this.owner = owner;
        this.position = position;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Mode 0 sets state 1 (progress shown); any other mode sets state 2 (shown as 100%).
        if (mode == 0) {
            ((ArrayList<SendEntry>) owner.items).get(position).state = 1;
        } else {
            ((ArrayList<SendEntry>) owner.items).get(position).state = 2;
        }
        ((TransferTaskAdapter) owner.adapter).refreshItem(position);
    }
}
