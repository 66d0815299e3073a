/*
 * Install outcome callback that reports results on one of two screens, chosen by kind. kind 10
 * drives a PushInstallActivity. Every other kind takes the RecAppsActivity path, which updates the
 * row at installingPosition and the status line. When the unknown-sources permission is denied,
 * both paths explain the switch and open the system settings page.
 */
package common;

import android.widget.TextView;

import com.quavolix.partner.tools.PushInstallActivity;
import com.quavolix.partner.update.RecAppsActivity;

import app.network.InstallCallback;
import app.network.NetUtils;
import app.ui.callbacks.UiUtils;

/**
 * Kind 10: what the installer said about a pushed APK (target is the PushInstallActivity).
 * Kind 11: what the installer said about a recommended app (target is the RecAppsActivity).
 * Kind 12: holds a row's action text (view).
 */
public final class InstallFeedback implements InstallCallback {
    public final Object target;
    public final int kind;
    /**
     * Not set by either constructor; it stays null until assigned from outside.
     */
    public TextView view;

    public InstallFeedback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    public InstallFeedback(int kind) {
        this(null, kind);
    }

    @Override
    public void onUnknownSourcesDenied() {
        if (kind == 10) {
            PushInstallActivity pushActivity = (PushInstallActivity) target;
            pushActivity.checkInstallPermission();
            pushActivity.setStatus("安装包已经下好了。刚才打开的是「安装未知应用」页面：找到「易用TV助手」把开关打开，再推一次网址。");
            NetUtils.openUnknownSourcesSettings(pushActivity);
            return;
        }
        RecAppsActivity recActivity = (RecAppsActivity) target;
        recActivity.adapter.refreshItem(recActivity.installingPosition);
        recActivity.statusText.setText("安装包已下好 · 需要先在系统设置里允许「易用TV助手」安装，再点一次这一行");
        UiUtils.showMessage(recActivity, "刚才打开的是「安装未知应用」页面，请找到「易用TV助手」把开关打开，再回来点这一行");
        NetUtils.openUnknownSourcesSettings(recActivity);
    }

    @Override
    public void onInstallFailed(String msg) {
        if (kind == 10) {
            PushInstallActivity pushActivity = (PushInstallActivity) target;
            // An empty message is replaced by a fixed text, so the status never ends with a bare
            // colon.
            pushActivity.setStatus("安装界面没打开：" + (msg.length() == 0 ? "系统没给原因" : msg));
            UiUtils.showToast(pushActivity, "安装没打开");
            return;
        }
        RecAppsActivity recActivity = (RecAppsActivity) target;
        // markFailed changes the installing row's state before the status line gives the reason.
        recActivity.adapter.markFailed(recActivity.installingPosition);
        recActivity.statusText.setText("安装失败：" + (msg.length() == 0 ? "系统没给原因" : msg));
    }
}
