/*
 * Applies one progress sample to a row of the send list. run stores the sent bytes and speed in
 * the SendEntry at position in the tracker's list, then has TransferTaskAdapter rebind that row.
 */
package app.transfer;

import java.util.ArrayList;

import net.jalvovia.ProgressTracker;

/** 传输进度更新。 */
public final class ProgressUpdateTask implements Runnable {
    public final ProgressTracker owner;
    public final int position;
    public final long transferred;
    public final double speed;

    public ProgressUpdateTask(ProgressTracker owner, int position, long transferredBytes,
                              double speedBytesPerSec) {
        this.owner = owner;
        this.position = position;
        this.transferred = transferredBytes;
        this.speed = speedBytesPerSec;
    }

    @Override
    public void run() {
        // get throws on a stale position, although refreshItem would have ignored it.
        SendEntry item = ((ArrayList<SendEntry>) owner.items).get(position);
        item.sentBytes = transferred;
        item.speedBytesPerSec = speed;
        ((TransferTaskAdapter) owner.adapter).refreshItem(position);
    }
}
