package app.transfer;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jalvovia.ProgressTracker;

/** 一次发送会话的状态。 */
public final class TransferJob {
    public final ArrayList<File> files;
    public final String label;
    public final int total;
    public final ProgressTracker owner;
    /**
     * Atomic, so it can be set and read from different threads without a lock.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final TransferClient completion = new TransferClient();

    public TransferJob(ArrayList<File> files, String label, int total, ProgressTracker owner) {
        // The caller's list is kept by reference, not copied.
        this.files = files;
        this.label = label;
        this.total = total;
        this.owner = owner;
    }
}
