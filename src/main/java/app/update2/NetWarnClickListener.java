/*
 * Handles a button on the data-usage warning dialog. It stores the current network key and the
 * current time in preferences, then resumes the update check through runCheck. Later checks can
 * read this stored pair to tell whether this network was already warned about, and when.
 */
package app.update2;

import android.content.DialogInterface;

import com.quavolix.partner.update.UpdateActivity;

import app.network.NetUtils;

/**
 * 流量提醒对话框的按钮 OnClickListener：记下已经提醒过的网络和时间，再继续检查；两个 action 做的事相同。
 */
public final class NetWarnClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final UpdateActivity activity;

    public NetWarnClickListener(UpdateActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UpdateActivity a = activity;
        switch (action) {
            case 0: {
                // The network key is saved before the timestamp, and runCheck runs only after both
                // are written.
                NetUtils.saveString("upd_net_warned", a.networkKey());
                NetUtils.saveLong("upd_net_warned_at", System.currentTimeMillis());
                a.runCheck();
                return;
            }
            default: {
                NetUtils.saveString("upd_net_warned", a.networkKey());
                NetUtils.saveLong("upd_net_warned_at", System.currentTimeMillis());
                a.runCheck();
                return;
            }
        }
    }
}
