package app.address;

import com.quavolix.partner.tools.PushInstallActivity;

import app.network.InstallCallback;
import app.network.NetUtils;
import app.ui.callbacks.UiUtils;

/** Kind 10: what the installer said about a pushed APK (target is the PushInstallActivity). */
public final class Address implements InstallCallback {
    public final Object target;
    public final int kind;

    public Address(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onUnknownSourcesDenied() {
        PushInstallActivity a = (PushInstallActivity) target;
        a.checkInstallPermission();
        a.setStatus("安装包已经下好了。刚才打开的是「安装未知应用」页面：找到「易用TV助手」把开关打开，再推一次网址。");
        NetUtils.openUnknownSourcesSettings(a);
    }

    @Override
    public void onInstallFailed(String msg) {
        PushInstallActivity a = (PushInstallActivity) target;
        a.setStatus("安装界面没打开：" + (msg.length() == 0 ? "系统没给原因" : msg));
        UiUtils.showToast(a, "安装没打开");
    }
}
