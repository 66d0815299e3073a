package app.update2;

import app.install.InstallActions;
import com.quavolix.partner.update.RelayActivity;

import java.util.concurrent.atomic.AtomicInteger;

public final class ProbeResultTask implements Runnable {
    public final long delay;
    public final AtomicInteger pending;
    public final int code;
    public final InstallActions owner;
    public final Relay entry;

    public ProbeResultTask(InstallActions owner, Relay entry, long delay, int code, AtomicInteger pending) {
        this.owner = owner;
        this.entry = entry;
        this.delay = delay;
        this.code = code;
        this.pending = pending;
    }

    @Override
    public final void run() {
        String url = entry.url;
        RelayActivity activity = (RelayActivity) owner.context;
        try {
            // The relay is looked up by url rather than by index, because the list may have been
            // reloaded since probing started.
            int i = activity.indexOfRelay(url);
            if (i >= 0) {
                Relay e = activity.relays.get(i);
                // Code 0 marks a failed probe as -1, which shows as unreachable. Otherwise the
                // measured delay is stored.
                e.delayMs = code == 0 ? -1L : delay;
                activity.adapter.notifyItemChanged(i);
                activity.updateSummary();
            }
        } catch (Throwable t) {
        }
        // The counter drops even if the update above threw. The result that brings it to zero
        // starts runSpeedTest.
        if (pending.decrementAndGet() <= 0) {
            owner.runSpeedTest();
        }
    }
}
