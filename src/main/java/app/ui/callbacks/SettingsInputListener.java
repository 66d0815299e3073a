/*
 * Receives text typed into a settings prompt and stores it according to mode: 0 saves a nickname,
 * 2 applies a receive directory, and any other mode saves a proxy.
 */
package app.ui.callbacks;

import com.quavolix.partner.R;
import com.quavolix.partner.ui.SettingsActivity;

import app.network.NetUtils;
import app.transfer.MessageCallback;

public final class SettingsInputListener implements MessageCallback {
    public final int mode;
    public final SettingsActivity activity;
    public SettingsInputListener(SettingsActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public void report(String value) {
        switch (mode) {
            case 0: { String trimmed = value.trim(); if (trimmed.isEmpty()) return; NetUtils.saveString("nickname", trimmed); activity.refreshView(); UiUtils.showMessage(activity, activity.getString(R.string.settings_nickname_saved)); break; }
            case 2: { if (value.trim().isEmpty()) return; activity.applyReceiveDir(value.trim()); break; }
            // Saving a proxy also forces net_mode to 2 before refreshing the view. Input that is
            // blank after trimming is ignored in every mode.
            default: { String trimmed = value.trim(); if (trimmed.isEmpty()) return; NetUtils.saveString("net_proxy", trimmed); NetUtils.saveInt("net_mode", 2); activity.refreshView(); UiUtils.showMessage(activity, "已保存代理 " + trimmed); break; }
        }
    }
}
