package app.ui.callbacks;

import com.quavolix.partner.R;
import com.quavolix.partner.ui.SettingsActivity;

import app.network.NetUtils;
import app.transfer.MessageCallback;

/**
 * Handles text entered in settings dialogs. Blank input is ignored in every mode.
 */
public final class SettingsInputListener implements MessageCallback {
    public final int mode;
    public final SettingsActivity activity;
    public SettingsInputListener(SettingsActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public void report(String value) {
        SettingsActivity self = activity;
        switch (mode) {
            // Mode 0 saves the trimmed nickname.
            case 0: { String trimmed = value.trim(); if (trimmed.isEmpty()) return; NetUtils.saveString("nickname", trimmed); self.refreshView(); String msg = self.getString(R.string.settings_nickname_saved); UiUtils.showMessage(self, msg); break; }
            case 2: { if (value.trim().isEmpty()) return; String resolved = value.trim(); self.applyReceiveDir(resolved); break; }
            // Mode 1 and any unlisted mode save the proxy and set net_mode to 2.
            default: { String trimmed = value.trim(); if (trimmed.isEmpty()) return; NetUtils.saveString("net_proxy", trimmed); NetUtils.saveInt("net_mode", 2); self.refreshView(); String target = trimmed; String msg = "已保存代理 "; String text = msg + target; UiUtils.showMessage(self, text); break; }
        }
    }
}
