/*
 * Turns installer outcomes into toasts for the receive screen. The switch in each handler has only
 * a default branch, so every stored mode takes the same action.
 */
package app.transfer;

import com.quavolix.partner.transfer.ReceiveActivity;

import app.ui.callbacks.UiUtils;

/** 安装结果回调：把安装器的结果转成对用户可见的提示。 */
public final class InstallCallback implements app.network.InstallCallback {
    public final int mode;
    public final ReceiveActivity activity;

    public InstallCallback(ReceiveActivity a, int mode) {
        this.mode = mode;
        this.activity = a;
    }

    @Override
    public void onUnknownSourcesDenied() {
        switch (mode) {
            default:
                final ReceiveActivity activity = this.activity;
                // The toast comes first, then the unknown-sources settings screen is opened so the
                // user can grant the permission there.
                UiUtils.toast(activity, "请先允许「未知来源」安装");
                app.network.NetUtils.openUnknownSourcesSettings(activity);
                break;
        }
    }

    @Override
    public void onInstallFailed(String msg) {
        switch (mode) {
            default:
                final ReceiveActivity activity = this.activity;
                UiUtils.toast(activity, "无法安装：".concat(msg));
                break;
        }
    }
}
