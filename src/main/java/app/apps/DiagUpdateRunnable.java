/*
 * Posted work for a running network diagnosis, with two uses chosen by mode: mode 0 ends the run
 * and writes the summary, reading index as the number of abnormal checks, while any other mode
 * redraws only the row at position index.
 */
package app.apps;

import android.widget.TextView;

import app.text.StringUtils;

import com.quavolix.partner.tools.NetDiagActivity;

public final class DiagUpdateRunnable implements Runnable {
    public final int mode;
    public final NetworkChecker networkChecker;
    public final int index;

    public DiagUpdateRunnable(NetworkChecker networkChecker, int index, int mode) {
        this.mode = mode;
        this.networkChecker = networkChecker;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                int size = this.networkChecker.items.size();
                NetDiagActivity act = (NetDiagActivity) this.networkChecker.listener.target;
                act.started = false;
                act.statusText.setText("诊断完成，异常项已标红。");
                TextView countText = act.countText;
                int abnormal = index;
                // No abnormal checks gives the all-normal text built from the item count;
                // otherwise, e.g. 2 abnormal out of 10, the text starts with "2 / 10" followed by
                // the abnormal notice.
                countText.setText(abnormal == 0
                        ? StringUtils.wrap(size, "全部 ", " 项正常")
                        : abnormal + " / " + size + " 项异常，请重点看标红项");
                break;
            }
            default: {
                NetDiagActivity act = (NetDiagActivity) this.networkChecker.listener.target;
                act.adapter.notifyItemChanged(this.index);
                break;
            }
        }
    }
}
