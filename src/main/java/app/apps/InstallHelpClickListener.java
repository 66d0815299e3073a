/*
 * Click handler for the push-install screen's two help actions, chosen by mode.
 */
package app.apps;

import android.view.View;

import com.quavolix.partner.tools.PushInstallActivity;

import app.network.NetUtils;
import app.transfer.TextInputDialogs;
import app.ui.callbacks.UiUtils;

public final class InstallHelpClickListener implements View.OnClickListener {

    public final int mode;

    public final PushInstallActivity activity;

    public InstallHelpClickListener(PushInstallActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                // The toast is shown first, because the settings screen covers the app right away.
                PushInstallActivity activity = this.activity;
                UiUtils.toast(activity, "在打开的页面里找到本应用，打开开关，然后按返回键");
                NetUtils.openUnknownSourcesSettings(activity);
                break;
            default:
                PushInstallActivity pushPage = this.activity;
                // The entered text goes to ActivityMessageForwarder, which passes it to
                // startFromUrl as the download address.
                TextInputDialogs.showTextInput(pushPage, "推个安装包", "在手机上粘贴安装包的下载网址，以 .apk 结尾最稳", new ActivityMessageForwarder(pushPage));
                break;
        }
    }
}
