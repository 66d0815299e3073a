/*
 * Handles clicks on settings rows, with one listener instance per row chosen by a fixed action
 * code. Text entry rows open the shared text input dialog and pass the result to a
 * SettingsInputListener with the same code. Toggle rows flip a stored preference or a launcher
 * component and update the screen. The address row copies the server URL, and the default row
 * offers receive folders through a ClickHandler.
 */
package app.ui.callbacks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.quavolix.partner.ui.SettingsActivity;

import app.focus.FocusHelper;
import app.network.NetUtils;
import app.transfer.TextInputDialogs;
import app.ui.action.ClickHandler;
import device.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;

/** Settings 各行的点击分发：按 action 编号选择该行的行为。 */
public final class SettingsRowClickListener implements View.OnClickListener {
    /**
     * action picks the row: 0 nickname, 1 auto install, 2 simple launcher, 3 proxy, 4 net mode 0,
     * 5 web address. Any other value opens the receive-folder choice.
     */
    public final int action;
    public final SettingsActivity activity;

    public SettingsRowClickListener(SettingsActivity activity, int action){
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v){
        // Every case returns after its work, so no row runs another row's action.
        switch(action){
            case 0:
                // 改名：弹提示，由手机端填写新的设备昵称
                TextInputDialogs.showTextInput(activity, "改设备昵称","现在叫「"+DeviceUtils.getNickname()+
                        "」，在手机上改，电视上会立刻更新",new SettingsInputListener(activity, 0));
                return;
            case 1:
                // 自动安装：翻转当前值，立刻刷新界面。
                boolean cur = NetUtils.getPrefBoolean("auto_install", true);
                // An unset pref reads as true, so the first tap stores false.
                NetUtils.saveBoolean("auto_install", !cur);
                // Refreshed after saving, so the view reads the value that was just flipped.
                activity.refreshView();
                return;
            case 2:
                // 极简主页：直接通过 PackageManager 开关 SimpleLauncherActivity 组件；失败只提示。
                try {
                    // Both the read and the write build a ComponentName for the same activity
                    // class, so they refer to one component.
                    android.content.pm.PackageManager pm = activity.getPackageManager();
                    // 以组件当前的 enabled 状态为准。
                    boolean curLauncher = pm.getComponentEnabledSetting(
                            new android.content.ComponentName(activity, com.quavolix.partner.ui.SimpleLauncherActivity.class))
                            == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                    // Only COMPONENT_ENABLED_STATE_ENABLED counts as on. A component still at its
                    // manifest default state therefore reads as off, and the first tap enables it
                    // explicitly.
                    int targetState = curLauncher
                            ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                            : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                    // DONT_KILL_APP keeps this process alive while the component state changes.
                    pm.setComponentEnabledSetting(
                            new android.content.ComponentName(activity, com.quavolix.partner.ui.SimpleLauncherActivity.class),
                            targetState,
                            android.content.pm.PackageManager.DONT_KILL_APP);
                    // The switch and toast update only after setComponentEnabledSetting returns.
                    // If it throws, the switch keeps its old state.
                    activity.launcherSwitch.setChecked(!curLauncher);
                    // The toast reports the new state: a component that was on gets the closing
                    // message.
                    UiUtils.showToast(activity, !curLauncher ? "已开启极简主页" : "已关闭极简主页");
                }catch(Throwable t){
                    // Any throwable from the lookup or the switch lands here, and the switch and
                    // stored state are left alone.
                    UiUtils.showToast(activity, "切换失败");
                }
                return;
            case 3:
                // 填代理地址：弹提示，由手机端填写代理地址。
                TextInputDialogs.showTextInput(activity, "填代理地址","在手机上填 host:port，比如 192.168.1.9:7890 或 socks://192.168.1.9:1080",
                        new SettingsInputListener(activity, 3));
                return;
            case 4:
                // Unlike the other rows, net mode 0 is applied directly, with no dialog or
                // confirmation.
                activity.setNetMode(0);
                return;
            case 5:
                // 网页版地址：复制到剪贴板；没有剪贴板时直接显示地址。
                try {
                    // Read on every click, so the current address is used even if the server
                    // started after the screen opened.
                    String url = SettingsActivity.getServerUrl();
                    // A null URL means the server is not running, so nothing is copied.
                    if(url == null){
                        UiUtils.showToast(activity, "服务未启动");
                        return;
                    }
                    ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if(cm != null){
                        // The clip label only describes the clip; the copied text is the URL
                        // itself.
                        cm.setPrimaryClip(ClipData.newPlainText("易用TV网页管理地址", url));
                        UiUtils.showToast(activity, "地址已复制，去浏览器粘贴打开");
                    }else{
                        // Without a clipboard service the address itself is toasted, so the user
                        // can still read it.
                        UiUtils.showToast(activity, url);
                    }
                }catch(Throwable t){
                    // Also covers a throwing getServerUrl or setPrimaryClip, so the user sees one
                    // generic failure toast.
                    UiUtils.showToast(activity, "复制失败");
                }
                return;
            default:
                // 接收目录：给出几个现成的目录名供选择。
                {
                    // Copied into an ArrayList, so the list passed on is resizable, unlike the
                    // fixed-size Arrays.asList view.
                    ArrayList<String> labels = new ArrayList<String>(
                            Arrays.asList("EZTV", "易用TV", "电视收件", "自己起个名字"));
                    // The same list serves as the dialog's items and goes to ClickHandler, so a
                    // chosen index maps to the same label in both.
                    FocusHelper.showChoiceDialog(activity,
                            "接收目录",
                            "收到的文件会放在手机的「下载」文件夹里，下面是几个现成的位置",
                            labels, new ClickHandler(labels, 4, activity));
                }
                return;
        }
    }
}
