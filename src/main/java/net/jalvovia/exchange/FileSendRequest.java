/*
 * Per-file handle in a send queue. fail records a reason, hands this object to the main thread to
 * mark the row failed, and releases the latch the queue waits on.
 */
package net.jalvovia.exchange;

import app.transfer.SendEntry;
import app.transfer.TransferJob;
import app.ui.callbacks.UiUtils;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The request for one file of a send batch: which job and row it belongs to, and the latch the
 * queue waits on before the next file. fail marks the row failed and releases the queue.
 */
public final class FileSendRequest implements Runnable {
    public final TransferJob job;
    public final int index;
    public final CountDownLatch latch;
    /**
     * volatile because fail writes it on the caller's thread and run reads it on the main thread.
     */
    public volatile String reason = "";

    public FileSendRequest(TransferJob job, int index, CountDownLatch latch) {
        this.job = job;
        this.index = index;
        this.latch = latch;
    }

    public void fail(String reason) {
        this.reason = reason == null ? "" : reason;
        // The row update goes to the main thread, and the latch is released right after, so the
        // queue moves on without waiting for the redraw.
        UiUtils.runOnMain(this);
        latch.countDown();
    }

    @Override
    public void run() {
        // State 3 is the failed row; a stale index is skipped like refreshItem does.
        ArrayList<SendEntry> rows = (ArrayList<SendEntry>) job.owner.items;
        if (index < 0 || index >= rows.size()) return;
        SendEntry row = rows.get(index);
        row.state = 3;
        row.failReason = reason;
        job.owner.adapter.refreshItem(index);
    }
}
