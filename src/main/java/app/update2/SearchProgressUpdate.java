/*
 * Moves the screen's progress bar after one update check and says whether that app had an update.
 */
package app.update2;

import com.quavolix.partner.update.UpdateActivity;

import callback.CheckOwner;
import app.text.StringUtils;

public final class SearchProgressUpdate implements Runnable {

    public final CheckOwner holder;
    public final int index;
    public final int total;
    public final String name;
    public final boolean found;

    public SearchProgressUpdate(CheckOwner holder, int index, int total, String name, boolean found) {
        this.holder = holder;
        this.index = index;
        this.total = total;
        this.name = name;
        this.found = found;
    }

    @Override
    public void run() {
        UpdateActivity activity = (UpdateActivity) holder.owner;
        // Does nothing once the activity is destroyed, since its views may be gone.
        if (activity.destroyed) return;
        // checking takes the progress range from 10 to 60
        int pct = total <= 0 ? 60 : 10 + ((index + 1) * 50 / total);
        // The index is zero-based and shown as index+1. For example, the third of five checks
        // reads (3/5) at 10 + 3*50/5 = 40 percent, and a total of zero or less jumps straight to
        // 60.
        String label = found
                ? StringUtils.tripleBuilder("已找到 ", name, " 的更新（")
                        .append(index + 1).append("/").append(total).append("）").toString()
                : StringUtils.pairBuilder(name, " 未找到更新，已跳过（")
                        .append(index + 1).append("/").append(total).append("）").toString();
        activity.setProgress(pct, label);
    }
}
