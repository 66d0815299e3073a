package app.update2;

import com.quavolix.partner.update.UpdateActivity;

import callback.CheckOwner;
import net.jalvovia.exchange.RepoMatch;
import app.ui.callbacks.UiUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Checks one installed app for an update. Tasks in a batch share the cancel flag and the done
 * counter, and each reports its own index out of total.
 */
public final class UpdateCheckTask implements Callable<Object> {
    public final InstalledAppInfo target;
    public final int taskId;
    public final UpdateActivity activity;
    public final boolean forceUpdate;
    public final AtomicBoolean cancelled;
    public final AtomicInteger doneCount;
    public final CheckOwner callback;
    public final int total;

    public UpdateCheckTask(InstalledAppInfo target, int taskId, UpdateActivity activity, boolean forceUpdate,
                    AtomicBoolean cancelled, AtomicInteger doneCount, CheckOwner callback, int total) {
        this.target = target;
        this.taskId = taskId;
        this.activity = activity;
        this.forceUpdate = forceUpdate;
        this.cancelled = cancelled;
        this.doneCount = doneCount;
        this.callback = callback;
        this.total = total;
    }

    @Override
    public Object call() {
        UpdateActivity act = activity;
        boolean force = forceUpdate;
        AtomicBoolean cancel = cancelled;
        TaskResult tr = new TaskResult();
        InstalledAppInfo info = target;
        tr.source = info;
        // Any throwable from the resolver is swallowed and the result stays null, so the counter
        // is still bumped and progress is still posted.
        try {
            tr.result = UpdateResolver.resolveUpdate(info, act, force, cancel);
        } catch (Throwable ignored) {
        }
        doneCount.incrementAndGet();
        int ti = taskId;
        int to = total;
        CheckOwner ac = callback;
        String name = info.label;
        RepoMatch r = tr.result;
        // A null or unsuccessful result, or any status other than 2, is reported as skipped.
        boolean newerBool = r != null && r.isSuccessful() && tr.result.status == 2;
        UiUtils.post(new SearchProgressUpdate(ac, ti, to, name, newerBool));
        return tr;
    }
}
