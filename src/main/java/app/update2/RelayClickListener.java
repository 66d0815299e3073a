package app.update2;

import android.view.View;

import app.install.InstallActions;
import app.network.NetUtils;
import app.ui.callbacks.UiUtils;
import com.quavolix.partner.update.RelayActivity;

import java.util.ArrayList;

/** RelayActivity 的两个按钮点击。mode=0「开始测速」、mode=1「添加」。 */
public final class RelayClickListener implements View.OnClickListener {

    public final RelayActivity activity;
    public final int mode;

    public RelayClickListener(RelayActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
        case 0:
            // speedTesting is the busy flag. While a probe is running, another press does
            // nothing. It is cleared here only when the probe fails to start.
            if (activity.speedTesting) return;
            ArrayList<Relay> relays;
            try {
                // If the relay list cannot be read, no busy state is set and the button stays
                // usable.
                relays = UpdateUtils.buildRelayList(activity);
            } catch (Throwable t) {
                UiUtils.showToast(activity, "中转站名单没读出来，测不了");
                return;
            }
            if (relays.isEmpty()) {
                UiUtils.showToast(activity, "还没有中转站，先在下面添加一个");
                return;
            }
            // Mark busy and disable the button before probeRelays starts, so a second run cannot
            // begin in parallel.
            activity.speedTesting = true;
            activity.testButton.setText("正在测速…");
            activity.testButton.setEnabled(false);
            UiUtils.showToast(activity, "开始测速，稍等一下");
            try {
                UpdateUtils.probeRelays(
                    activity, relays, new InstallActions(activity, relays, 6));
            } catch (Throwable t) {
                // The probe failed to start, so undo the busy state. Otherwise the button would
                // stay disabled with no probe to re-enable it.
                activity.speedTesting = false;
                activity.testButton.setText("开始测速");
                activity.testButton.setEnabled(true);
                UiUtils.showToast(activity, "测速没跑起来，稍后再试");
            }
            break;
        default: {
            try {
                String input = activity.urlInput.getText() == null
                        ? "" : activity.urlInput.getText().toString().trim();
                if (input.length() == 0) {
                    UiUtils.showToast(activity, "先填一个中转站网址");
                    return;
                }
                String normalized = UpdateUtils.normalizeBaseUrl(input);
                // Only rough validation: the normalized URL needs at least one dot and no spaces.
                if (normalized.indexOf('.') < 0 || normalized.indexOf(' ') >= 0) {
                    UiUtils.showLongToast(activity, "这个网址看着不对，照 ghfast.top 这样填");
                    return;
                }
                // The duplicate check looks at the shown list first, then at the full relay list.
                // If reading that list fails, duplicate stays false.
                boolean duplicate = activity.indexOfRelay(normalized) >= 0;
                if (!duplicate) {
                    try {
                        for (Relay r : UpdateUtils.buildRelayList(activity)) {
                            if (r == null || !normalized.equals(r.url)) {
                                continue;
                            }
                            duplicate = true;
                            break;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // The custom list is compared by exact string, so it is written only when this
                // normalized form is not already in it.
                String stored = UpdateUtils.normalizeBaseUrl(normalized);
                if (stored.length() != 0) {
                    ArrayList<String> custom = UpdateUtils.getCustomRelays();
                    boolean exists = false;
                    for (String s : custom) {
                        if (s.equals(stored)) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        custom.add(stored);
                        NetUtils.saveString("relay_custom",
                                UpdateUtils.joinLines(custom));
                    }
                }
                // Reload after saving so the new or existing entry appears in the list.
                activity.urlInput.setText("");
                activity.loadRelays();
                if (duplicate) {
                    UiUtils.showToast(activity, "这个已经有了：" + RelayActivity.normalizeUrl(normalized));
                } else {
                    UiUtils.showToast(activity, "已添加 " + RelayActivity.normalizeUrl(normalized));
                }
            } catch (Throwable t) {
                UiUtils.showToast(activity, "没加上，换个网址试试");
            }
            break;
        }
    }
}
}
