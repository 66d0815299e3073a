/*
 * Bundles the files, target host, port and progress owner of one send session with its own
 * TransferClient and cancel flag, so every thread working on that session shares one object.
 */
package app.transfer;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jalvovia.ProgressTracker;

/** 一次发送会话的状态。 */
public final class TransferJob {
    public final ArrayList<File> files;
    public final String host;
    public final int port;
    public final ProgressTracker owner;
    /**
     * Atomic, so it can be set and read from different threads without a lock.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Each job creates a new client, so two sessions never share one.
     */
    public final TransferClient client = new TransferClient();

    public TransferJob(ArrayList<File> files, String host, int port, ProgressTracker owner) {
        // The caller's list is kept by reference, not copied.
        this.files = files;
        this.host = host;
        this.port = port;
        this.owner = owner;
    }
}
