/*
 * Supplies threads for a thread pool: each is a daemon, so idle workers never keep the process
 * alive, and each is named with its kind's prefix plus a running number.
 */
package app.network;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Daemon worker threads with readable names: kind 0 the transfer HTTP server, 1 the local media proxy. */
public final class NamedDaemonThreadFactory implements ThreadFactory {
    public final int kind;
    private final AtomicInteger count = new AtomicInteger();

    public NamedDaemonThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable r) {
        // Any kind other than 0 gets the proxy prefix. The counter belongs to this factory and
        // starts at 1.
        String prefix = kind == 0 ? "http-worker-" : "proxy-worker-";
        Thread t = new Thread(r, prefix + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    }
}
