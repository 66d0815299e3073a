/*
 * Settings screen: it shows this device's nickname and role, the receive folder under the public
 * Downloads area, the auto-install and simple-launcher switches, the transfer server's URL with a
 * QR code, and three network-mode cards. onCreate binds the views and attaches numbered click
 * listeners, then refreshView fills everything from shared preferences, FileStore, PackageManager
 * and the server port; onResume repeats that refresh. setNetMode and applyReceiveDir write a
 * preference first and then re-read it through refreshNetMode or refreshView, so the screen always
 * shows what was stored.
 */
package com.quavolix.partner.ui;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.helper.widget.TargetTask;
import androidx.core.content.ContextCompat;

import app.ui.callbacks.SettingsClickListener;
import app.ui.callbacks.SettingsInputListener;
import app.ui.callbacks.SettingsRowClickListener;
import app.ui.callbacks.UiUtils;

import com.quavolix.partner.R;
import com.quavolix.partner.transfer.TransferService;

import device.DeviceUtils;

import app.focus.FocusHelper;

import app.network.NetUtils;

import app.transfer.TextInputDialogs;
import app.transfer.FileStore;

import java.io.File;
import java.util.ArrayList;

/**
 * 设置页：开关 + 手机选目录 + 电视端服务地址二维码。
 */
public class SettingsActivity extends AppCompatActivity {

    public TextView deviceNameView;
    public TextView deviceTypeView;
    public TextView saveDirView;
    public TextView saveDirHintView;
    public TextView proxyValueView;
    public View nicknameRow;
    public View serverUrlRow;
    public View proxyAddressRow;
    public View customProxyRow;
    public TextView proxyHintView;
    public Switch autoInstallSwitch;
    public View saveDirRow;
    public Switch launcherSwitch;
    public View launcherRow;

    public TextView serverUrlView;
    public ImageView qrImageView;
    // 网络出口三张卡片（跟随系统 / 直连 / 自定义代理）
    public final View[] netModeViews = new View[3];

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_settings);
        FocusHelper.setupFocusNavigation(this, true);
        deviceNameView = findViewById(R.id.tvDevice);
        deviceTypeView = findViewById(R.id.tvDeviceRole);
        saveDirView = findViewById(R.id.tvSaveDir);
        saveDirHintView = findViewById(R.id.tvSaveDirHint);
        proxyValueView = findViewById(R.id.tvProxyValue);
        nicknameRow = findViewById(R.id.rowDirect);
        serverUrlRow = findViewById(R.id.rowSystem);
        proxyAddressRow = findViewById(R.id.rowProxy);
        customProxyRow = findViewById(R.id.rowCustomProxy);
        proxyHintView = findViewById(R.id.tvProxyHint);
        autoInstallSwitch = findViewById(R.id.swAutoInstall);
        saveDirRow = findViewById(R.id.rowSaveDir);
        launcherSwitch = findViewById(R.id.swLauncher);
        launcherRow = findViewById(R.id.rowLauncher);

        serverUrlView = findViewById(R.id.tvServerUrl);
        qrImageView = findViewById(R.id.ivQr);

        // Index i is both the slot in netModeViews and the mode handed to SettingsClickListener,
        // so card order matches MODE_SYSTEM, MODE_DIRECT and MODE_PROXY (0, 1, 2), and
        // refreshNetMode can index cards by stored mode.
        for (int i = 0; i < 3; i++) {
            int id = i == MODE_SYSTEM ? R.id.cardModeSystem : i == MODE_DIRECT ? R.id.cardModeDirect : R.id.cardModeProxy;
            View row = findViewById(id);
            netModeViews[i] = row;
            row.setOnClickListener(new SettingsClickListener(this, i));
        }
        // Each row gets a distinct code from 0 to 6. SettingsRowClickListener receives this
        // activity with that code, and the code picks the row's action.
        nicknameRow.setOnClickListener(new SettingsRowClickListener(this, 0));
        serverUrlRow.setOnClickListener(new SettingsRowClickListener(this, 5));
        saveDirRow.setOnClickListener(new SettingsRowClickListener(this, 6));
        proxyAddressRow.setOnClickListener(new SettingsRowClickListener(this, 3));
        proxyHintView.setOnClickListener(new SettingsRowClickListener(this, 4));
        launcherRow.setOnClickListener(new SettingsRowClickListener(this, 2));
        findViewById(R.id.rowAutoInstall).setOnClickListener(new SettingsRowClickListener(this, 1));

        // Fills every view before the first frame, so no placeholder text from the layout is
        // shown.
        refreshView();

        // Posted to the row's message queue, so TargetTask runs after onCreate returns and the
        // layout is attached.
        nicknameRow.post(new TargetTask(this, 13));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // 回到设置页时重新刷新
        refreshView();
    }

    /**
     * These values are also what is stored under the "net_mode" preference and passed to
     * setNetMode.
     */
    private static final int MODE_SYSTEM = 0;
    private static final int MODE_DIRECT = 1;
    private static final int MODE_PROXY = 2;

    /** 刷新页面：本机信息、存放位置、开关、服务地址与二维码、网络出口。 */
    public final void refreshView() {
        deviceNameView.setText(DeviceUtils.getNickname());
        // The role label depends only on DeviceUtils.isBravia().
        deviceTypeView.setText(DeviceUtils.isBravia() ? "电视端" : "手机端");
        // 存放位置：「下载」文件夹下的子目录
        String rel = FileStore.currentRelDir();
        // Only the part after the first slash is shown. For "Download/MyFiles", sep is 8 and the
        // view shows "MyFiles"; a value with no slash is shown whole.
        int sep = rel == null ? -1 : rel.indexOf('/');
        saveDirView.setText(sep >= 0 ? rel.substring(sep + 1) : rel);
        String absPath = FileStore.getPublicDir().getAbsolutePath();
        // Same folder name as above, kept so the hint can compare it with the default name.
        String appFolder = rel == null || (sep = rel.indexOf('/')) < 0 ? rel : rel.substring(sep + 1);
        // 默认文件夹只显示名字，其它位置显示完整路径
        saveDirHintView.setText(appFolder.equals("EZTV")
                ? "手机的「下载」文件夹里的 " + appFolder + "，点这一行可以换一个"
                : "手机的「下载」文件夹里 · " + absPath + "，点这一行可以换一个");
        // An unset preference counts as on.
        autoInstallSwitch.setChecked(NetUtils.getPrefBoolean("auto_install", true));
        // 简易首页开关：组件显式启用才算打开
        try {
            // Only an explicit COMPONENT_ENABLED_STATE_ENABLED turns the switch on, so the
            // manifest default state reads as off. On any exception the switch keeps its previous
            // state.
            int st = getPackageManager().getComponentEnabledSetting(new ComponentName(this, SimpleLauncherActivity.class));
            launcherSwitch.setChecked(st == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        } catch (Throwable ignored) {}
        try {
            // A null URL means no local address or a lookup failure. The text then says the
            // service isn't running and any old QR code is cleared.
            String url = getServerUrl();
            if (url == null) {
                if (serverUrlView != null) serverUrlView.setText("服务未启动");
                if (qrImageView != null) qrImageView.setImageBitmap(null);
            } else {
                if (serverUrlView != null) serverUrlView.setText(url);
                // The QR code encodes exactly the URL text shown above it.
                Bitmap qr = FileStore.createQrBitmap(320, url);
                if (qrImageView != null) qrImageView.setImageBitmap(qr);
            }
        } catch (Throwable ignored) {
            // If QR creation throws after the URL text was set, the text is replaced with the
            // not-running message and the QR view is left as it was.
            try { if (serverUrlView != null) serverUrlView.setText("服务未启动"); } catch (Throwable ignored2) {}
        }
        // Network cards are refreshed last, as part of every full refresh.
        refreshNetMode();
    }

    /** 刷新网络出口三张卡的选中态与「当前代理地址」展示。 */
    public final void refreshNetMode() {
        int mode = NetUtils.getPrefs().getInt("net_mode", MODE_SYSTEM);
        // Out-of-range stored values fall back to follow-system for display only. A stored 7 shows
        // as mode 0, but the preference is not rewritten.
        if (mode < MODE_SYSTEM || mode > MODE_PROXY) mode = MODE_SYSTEM;
        // Exactly one card is selected, and its title gets the highlight color; the other two get
        // the secondary color.
        for (int i = 0; i < 3; i++) {
            boolean on = (i == mode);
            netModeViews[i].setSelected(on);
            // 选中卡片的标题换色
            TextView title = netModeViews[i].findViewById(i == MODE_SYSTEM ? R.id.tvModeSystem : i == MODE_DIRECT ? R.id.tvModeDirect : R.id.tvModeProxy);
            if (title != null) title.setTextColor(ContextCompat.getColor(this, on ? R.color.settings_mode_title_on : R.color.settings_secondary));
        }
        // 自定义代理时显示代理行；不是跟随系统时显示说明
        UiUtils.setVisible(customProxyRow, mode == MODE_PROXY);
        // The hint shows for direct and proxy modes, while the proxy address row shows only for
        // proxy mode.
        UiUtils.setVisible(proxyHintView, mode != MODE_SYSTEM);
        String url = NetUtils.getPrefString("net_proxy", "");
        // The null check guards against getPrefString returning null despite the empty default.
        if (url == null) url = "";
        proxyValueView.setText(url.length() == 0 ? "未设置" : url);
    }

    /** 选中某种网络出口：写回偏好、刷新 UI；自定义代理无 URL 时直接弹输入框。 */
    public final void setNetMode(int mode) {
        // The preference is saved before refreshNetMode, because that method reads the new mode
        // back from preferences.
        NetUtils.saveInt("net_mode", mode);
        refreshNetMode();
        String label;
        if (mode == MODE_DIRECT) {
            label = "直连";
        } else if (mode == MODE_PROXY) {
            String proxy = NetUtils.getPrefString("net_proxy", "");
            label = "自定义 " + (proxy == null ? "" : proxy);
        } else {
            label = "跟随系统";
        }
        // In proxy mode the toast includes whatever proxy string is stored, even when it is empty.
        UiUtils.showToast(this, "网络出口：" + label);
        if (mode == MODE_PROXY) {
            final String current = NetUtils.getPrefString("net_proxy", "");
            // The input dialog opens only when no proxy is stored, so a new proxy mode always gets
            // an address prompted for.
            if ((current == null ? "" : current).length() == 0) {
                TextInputDialogs.showTextInput(this, "填代理地址",
                        "在手机上填 host:port，比如 192.168.1.9:7890 或 socks://192.168.1.9:1080",
                        new SettingsInputListener(this, 3));
            }
        }
    }

    /**
     * Static and tied to no activity state, so other code can call it. Any exception becomes null,
     * which callers treat as the server not running.
     */
    public static String getServerUrl() {
        try {
            String ip = NetUtils.getLocalAddress();
            if (ip == null) return null;
            int port = TransferService.currentPort;
            return "http://" + NetUtils.formatHost(ip) + ":" + port + "/box";
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 手机端换接收目录：校验新名字，记住旧位置（旧文件原地不动），刷新页面。
     */
    public final void applyReceiveDir(final String input) {
        // A null from normalizeRelPath means the name was rejected. Nothing is saved and a long
        // toast asks for a shorter name.
        String rel = FileStore.normalizeRelPath(input);
        if (null == rel) {
            UiUtils.showLongToast(this,
                    "这个名字不能用，换个短一点的，比如「我的文件」");
            return;
        }
        // Choosing the current folder changes nothing and only shows a toast.
        if (rel.equals(FileStore.currentRelDir())) {
            UiUtils.showToast(this, "还是用现在这个位置");
            return;
        }
        // 新位置要能建出来、能写入（Android 10 以下才检查）
        String probe = FileStore.normalizeRelPath(rel);
        boolean usable = false;
        if (probe != null) {
            try {
                // Below Android 10 (API Q) the folder is created if needed and must be a writable
                // directory. On Q and later it is accepted without any file-system check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    File dir = FileStore.publicDirFor(probe);
                    usable = (dir.exists() || dir.mkdirs()) && dir.isDirectory() && dir.canWrite();
                } else {
                    usable = true;
                }
            } catch (Throwable t) {
                // The failure is logged and usable stays false, so control falls into the
                // rejection branch.
                Log.w("FileStore", "canUse ".concat(rel), t);
            }
        }
        if (!usable) {
            // substring(indexOf('/') + 1) also works with no slash: -1 + 1 = 0 shows the whole
            // value.
            UiUtils.showLongToast(this,
                    "这个位置用不了，继续用原来那个：下载 / " + FileStore.currentRelDir().substring(FileStore.currentRelDir().indexOf('/') + 1));
            return;
        }
        String oldRel = FileStore.currentRelDir();
        // The new folder is saved before the history update, so a failure in the history step
        // still keeps the new location.
        NetUtils.saveString("recv_dir_rel", rel);
        // 记住用过的接收位置，最多 5 个
        try {
            String oldNorm = FileStore.normalizeRelPath(oldRel);
            if (oldNorm != null) {
                ArrayList<String> oldPaths = FileStore.getOldRelPaths();
                // Remove-then-add dedupes and moves the old folder to the end (newest). The loop
                // then drops from the front until five remain. With [a,b,c,d,e] and old folder c,
                // this gives [a,b,d,e,c]; adding f would drop a.
                oldPaths.remove(oldNorm); oldPaths.add(oldNorm);
                while (oldPaths.size() > 5) oldPaths.remove(0);
                StringBuilder joined = new StringBuilder();
                // Stored as one comma-joined string, oldest first.
                for (String s : oldPaths) { if (joined.length() > 0) joined.append(','); joined.append(s); }
                NetUtils.saveString("recv_dir_olds", joined.toString());
            }
        } catch (Throwable t) { Log.w("FileStore", "rememberOldRel", t); }
        // The refresh shows the new folder name and hint before the confirmation toast.
        refreshView();
        UiUtils.showLongToast(this, "以后收到的文件放在「下载 / " + rel.substring(rel.indexOf('/') + 1)
                + "」。以前收的文件还在原来的地方，接收列表里照样能看到。");
    }

}
