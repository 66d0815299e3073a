/*
 * Posted from the lookup loop. holder.owner must be the update screen, because it is cast to
 * UpdateActivity; a destroyed screen is left alone.
 */
package app.update2;

import com.quavolix.partner.update.UpdateActivity;

import callback.CheckOwner;

/** UI thread: release lookup cur of total is running (progress 60–95). */
public final class ProgressRunnable implements Runnable {
    public final CheckOwner holder;
    public final int current;
    public final int total;

    public ProgressRunnable(CheckOwner holder, int current, int total, int kind) {
        this.holder = holder;
        this.current = current;
        this.total = total;
    }

    @Override
    public final void run() {
        UpdateActivity a = (UpdateActivity) holder.owner;
        if (a.destroyed) return;
        // Maps current of total onto 60–95: 3 of 7 gives 60 + 105 / 7 = 75. A total of 0 is
        // treated as 1.
        int pct = 60 + current * 35 / Math.max(1, total);
        a.setProgress(pct, "正在查版本 " + current + "/" + total);
    }
}
