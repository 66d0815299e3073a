/*
 * Performs one app's update lookup as a Callable, always returning a TaskResult and posting a
 * progress update even when the lookup fails.
 */
package app.update2;

import com.quavolix.partner.update.UpdateActivity;

import callback.CheckOwner;
import net.jalvovia.exchange.RepoMatch;
import app.ui.callbacks.UiUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Checks one installed app for an update. Tasks in a batch share the blocked flag and the done
 * counter, and each reports its own index out of total.
 */
public final class UpdateCheckTask implements Callable<Object> {
    public final InstalledAppInfo target;
    public final int index;
    public final UpdateActivity activity;
    public final boolean useWeb;
    public final AtomicBoolean blocked;
    public final AtomicInteger doneCount;
    public final CheckOwner callback;
    public final int total;

    public UpdateCheckTask(InstalledAppInfo target, int index, UpdateActivity activity, boolean useWeb,
                    AtomicBoolean blocked, AtomicInteger doneCount, CheckOwner callback, int total) {
        this.target = target;
        this.index = index;
        this.activity = activity;
        this.useWeb = useWeb;
        this.blocked = blocked;
        this.doneCount = doneCount;
        this.callback = callback;
        this.total = total;
    }

    @Override
    public Object call() {
        TaskResult tr = new TaskResult();
        tr.source = target;
        // Any Throwable is swallowed, so one failing app leaves result null instead of breaking
        // the batch, and the counter and progress post still run.
        try {
            tr.result = UpdateResolver.resolveUpdate(target, activity, useWeb, blocked);
        } catch (Throwable ignored) {
        }
        // Incremented before the progress post, so the shared counter already includes this task
        // when its progress is shown.
        doneCount.incrementAndGet();
        RepoMatch r = tr.result;
        // Counts as found only for a successful match whose status is 2. A null, failed or
        // other-status result is reported as skipped.
        boolean found = r != null && r.isSuccessful() && r.status == 2;
        UiUtils.post(new SearchProgressUpdate(callback, index, total, target.label, found));
        return tr;
    }
}
