/*
 * Builds a scrolling page of device facts in eight titled groups. fillDeviceInfo clears the
 * container and appends a header and label/value rows for each group, reading Build, DeviceUtils,
 * system services, StatFs and NetUtils afresh each time. The last group is an inflated card whose
 * status label is kept in selfTestText and recomputed from saved preferences by
 * refreshSelfTestStatus on every resume. The refresh control and the card's run button both use
 * DeviceInfoClickListener, while the focus and layout listeners keep the ScrollView positioned.
 */
package com.quavolix.partner.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavolix.partner.R;
import androidx.core.content.ContextCompat;

import device.DeviceUtils;

import app.album.SocCaps;

import app.focus.FocusHelper;

import app.network.FormatUtils;
import app.network.NetUtils;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;

import app.apps.DeviceInfoClickListener;
import app.apps.ScrollLayoutListener;
import app.apps.ScrollTopRunnable;

import app.ui.callbacks.ScrollFocusListener;

/** 设备信息页：按分组列出设备各项信息 */
public class DeviceInfoActivity extends AppCompatActivity {

    public LinearLayout container;
    public TextView summaryText;
    public ScrollView scrollView;
    public View refreshView;

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_device_info);
        FocusHelper.setupFocusNavigation(this, true);
        container = findViewById(R.id.di_container);
        summaryText = findViewById(R.id.di_summary);
        scrollView = findViewById(R.id.di_scroll);
        refreshView = findViewById(R.id.di_refresh);

        // The refresh and self-test buttons share one listener class and are told apart by the
        // second argument.
        refreshView.setOnClickListener(new DeviceInfoClickListener(this, 0));

        // 切换焦点时把滚动条移到焦点位置
        if (scrollView != null) {
            // Registration is wrapped so that a failure only loses the scroll-follow behaviour,
            // not the page itself.
            try {
                scrollView.getViewTreeObserver().addOnGlobalFocusChangeListener(
                        new ScrollFocusListener(scrollView));
            } catch (Throwable ignored) {
            }
        }

        fillDeviceInfo();
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshSelfTestStatus();
    }

    /** 重新采集所有设备信息并刷新界面 */
    public final void fillDeviceInfo() {
        // Removing every child first lets the method run again on refresh without duplicating
        // rows.
        container.removeAllViews();
        // 清除刷新按钮上设定的焦点关系
        if (refreshView != null) {
            try {
                refreshView.setNextFocusUpId(View.NO_ID);
                refreshView.setNextFocusDownId(View.NO_ID);
                refreshView.setNextFocusLeftId(View.NO_ID);
                refreshView.setNextFocusRightId(View.NO_ID);
            } catch (Throwable ignored) {
            }
        }
        // Nulled until the new card is inflated, so a refreshSelfTestStatus call in between
        // returns early instead of writing to the old, removed label.
        selfTestText = null;

        // 顶部总结：一句话说清这台设备是什么
        summaryText.setText(DeviceUtils.brand + " " + DeviceUtils.model
                + " / Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")");

        // ===== 卡片 1/8：设备形态与身份 =====
        addSectionHeader("形态与身份");
        addInfoRow("设备形态", DeviceUtils.isBravia() ? "电视 / 盒子" : "手机 / 平板");
        addInfoRow("设备名称", DeviceUtils.getNickname());
        addInfoRow("品牌", DeviceUtils.brand);
        addInfoRow("型号", DeviceUtils.model);

        // ===== 卡片 2/8：系统与硬件 =====
        addSectionHeader("系统与硬件");
        addInfoRow("芯片", Build.HARDWARE + " / " + Build.BOARD);
        addInfoRow("系统版本", "Android " + Build.VERSION.RELEASE
                + "（API " + Build.VERSION.SDK_INT + "）");
        String abi;
        // SUPPORTED_ABIS lists ABIs in preference order, so index 0 is the primary one. CPU_ABI is
        // only a fallback when the array is missing or empty.
        if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
            abi = Build.SUPPORTED_ABIS[0];
        } else {
            abi = Build.CPU_ABI;
        }
        addInfoRow("CPU 架构", abi != null ? abi : "不可读取");
        addInfoRow("CPU 核心数", Runtime.getRuntime().availableProcessors() + " 核");

        // ===== 卡片 3/8：内存 =====
        addSectionHeader("内存");
        ActivityManager.MemoryInfo mi = null;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            mi = new ActivityManager.MemoryInfo();
            // If getMemoryInfo throws, mi is reset so the group collapses to one unreadable row
            // instead of showing zeros.
            try {
                am.getMemoryInfo(mi);
            } catch (Exception ignored) {
                mi = null;
            }
        }
        if (mi == null) {
            addInfoRow("内存", "不可读取");
        } else {
            addInfoRow("可用 / 总量", FormatUtils.formatBytes(mi.availMem)
                    + " / " + FormatUtils.formatBytes(mi.totalMem));
            // Used memory is derived as total minus available; for example, 4 GiB total with 1 GiB
            // available gives 3 GiB used.
            long used = mi.totalMem - mi.availMem;
            addInfoRow("内存占用率", FormatUtils.formatBytes(used)
                    + "（" + FormatUtils.percentOf(used, mi.totalMem) + "%）");
            addInfoRow("低内存状态", mi.lowMemory ? "是" : "否");
        }

        // ===== 卡片 4/8：存储 =====
        addSectionHeader("存储");
        // The app-specific external directory is tried first. The shared storage root is used when
        // that directory is unavailable.
        File ext = getExternalFilesDir(null);
        if (ext == null) ext = Environment.getExternalStorageDirectory();
        addInfoRow("共享存储 可用 / 总量", formatStorage(ext));
        addInfoRow("内部存储 可用 / 总量", formatStorage(Environment.getDataDirectory()));

        // ===== 卡片 5/8：屏幕 =====
        addSectionHeader("屏幕");
        DisplayMetrics dm = getResources().getDisplayMetrics();
        addInfoRow("分辨率", dm.widthPixels + " × " + dm.heightPixels);
        addInfoRow("像素密度", dm.densityDpi + " dpi（" + dm.density + "x）");

        // ===== 卡片 6/8：电量 =====
        addSectionHeader("电量");
        String battery;
        // Passing a null receiver returns the current sticky battery broadcast without registering
        // anything, so there is nothing to unregister later.
        Intent batt = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batt == null) {
            battery = "无电池信息";
        } else {
            int level = batt.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batt.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Missing extras come back as -1. Scale must be positive so the percentage below never
            // divides by zero.
            if (level >= 0 && scale > 0) {
                int status = batt.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                String st;
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    st = "充电中";
                } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                    st = "已充满";
                } else {
                    st = "使用电池";
                }
                // Multiplying before dividing keeps integer precision: level 3 with scale 4 gives
                // 300 / 4 = 75%, whereas 3 / 4 * 100 would give 0.
                battery = (level * 100 / scale) + "% · " + st;
            } else {
                battery = "无电池信息（电视通常不上报）";
            }
        }
        addInfoRow("电量", battery);

        // ===== 卡片 7/8：网络 =====
        addSectionHeader("网络");
        String ip = NetUtils.getLocalIpv4();
        addInfoRow("本机地址", ip != null ? ip : "未连接网络");
        String network;
        if (ip == null) {
            network = "不可读取";
        } else {
            String maskText = NetUtils.formatIpv4(NetUtils.getNetmask());
            int localIp = NetUtils.getLocalIpv4Int();
            // & binds tighter than |, so the address is masked to its network part first and then
            // the lowest bit of the int is set. This is shown only when a non-zero integer address
            // was read.
            network = maskText
                    + " · "
                    + (localIp != 0 ? NetUtils.formatIpv4(localIp & NetUtils.getNetmask() | 1) : "不可读取");
        }
        addInfoRow("子网掩码 / 网段", network);
        String wifiName = "不可读取";
        WifiInfo wifi = getWifiInfo();
        String ssid = wifi != null ? wifi.getSSID() : null;
        // The SSID arrives wrapped in double quotes, which are stripped. "<unknown ssid>" is
        // treated the same as a missing name.
        if (ssid != null && !ssid.isEmpty() && !"<unknown ssid>".equals(ssid)) {
            wifiName = ssid.replace("\"", "");
        }
        addInfoRow("WiFi 名称", wifiName);
        // MAC：优先 WifiInfo，读不到或是伪装地址时退化到 NetworkInterface 遍历
        String mac = null;
        WifiInfo wifiForMac = getWifiInfo();
        if (wifiForMac != null) {
            mac = wifiForMac.getMacAddress();
        }
        if (mac == null || mac.startsWith("02:00:00")) {
            // MAC 伪装了，退化到 NetworkInterface
            mac = "不可读取（Android 6+ 限制）";
            try {
                // Only interfaces named wlan* or eth* are considered, and the first one with a
                // 6-byte hardware address wins. Each byte is printed as two uppercase hex digits
                // joined by colons, so {0x1A,0x2B,0x3C,0x4D,0x5E,0x6F} becomes 1A:2B:3C:4D:5E:6F.
                // Any exception leaves the placeholder text in place.
                for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    String name = iface.getName().toLowerCase();
                    if (!name.startsWith("wlan") && !name.startsWith("eth")) continue;
                    byte[] hw = iface.getHardwareAddress();
                    if (hw != null && hw.length == 6) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < hw.length; i++) {
                            if (i > 0) sb.append(':');
                            sb.append(String.format("%02X", hw[i]));
                        }
                        mac = sb.toString();
                        break;
                    }
                }
            } catch (Exception ignored) {}
        }
        addInfoRow("MAC 地址", mac);
        WifiInfo wifiForSignal = getWifiInfo();
        if (wifiForSignal != null) {
            int rssi = wifiForSignal.getRssi();
            // calculateSignalLevel with 5 levels returns 0 to 4, hence the "/4" suffix.
            addInfoRow("信号强度", rssi + " dBm · "
                    + WifiManager.calculateSignalLevel(rssi, 5) + "/4 格");
        } else {
            addInfoRow("信号强度", "不可读取");
        }

        // ===== 卡片 8/8：投屏与播放能力 =====
        addSectionHeader("投屏与播放能力");
        // The card is inflated without attaching so its own layout params apply. selfTestText is
        // bound before refreshSelfTestStatus, so the status is filled in before the card is added.
        View selfTestCard = LayoutInflater.from(this).inflate(
                R.layout.item_device_info_selftest, container, false);
        String tierLabel = SocCaps.getProfile(this).describe();
        ((TextView) selfTestCard.findViewById(R.id.selftest_tier)).setText(tierLabel);
        selfTestText = selfTestCard.findViewById(R.id.selftest_status);
        View runBtn = selfTestCard.findViewById(R.id.selftest_btn_run);
        runBtn.setOnClickListener(new DeviceInfoClickListener(this, 1));
        refreshSelfTestStatus();
        container.addView(selfTestCard);


        // 整体重填完成后把滚动位置重置一次
        if (scrollView != null) scrollView.post(new ScrollTopRunnable(scrollView, 0));
        // 再加一个 OnGlobalLayoutListener，布局完成后再处理一次滚动位置
        if (scrollView != null) {
            try {
                scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ScrollLayoutListener(scrollView));
            } catch (Throwable ignored) {}
        }
    }

    /** 自测状态文字标签（重建时置 null） */
    public TextView selfTestText;
    /** 追加一行信息 */
    public final void addInfoRow(String label, String value) {
        // Inflating against the container without attaching gives the row its XML layout params.
        // Making each row focusable lets D-pad focus step through every line, which the focus
        // listener then scrolls to.
        View row = LayoutInflater.from(this).inflate(R.layout.item_device_info, container, false);
        ((TextView) row.findViewById(R.id.item_label)).setText(label);
        ((TextView) row.findViewById(R.id.item_value)).setText(value);
        row.setFocusable(true);
        container.addView(row);
    }

    /** 追加分组标题 */
    public final void addSectionHeader(String title) {
        TextView header = new TextView(this);
        header.setText(title);
        header.setTextColor(ContextCompat.getColor(this, R.color.player_text_primary));
        // The dimension resource is already converted to pixels, so the size is set in px units to
        // avoid scaling it twice.
        header.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.di_section_title_size));
        int pad = (int) getResources().getDimension(R.dimen.spacing_m);
        int bottomPad = (int) getResources().getDimension(R.dimen.spacing_s);
        header.setPadding(0, pad, 0, bottomPad);
        // 标题本身不可获焦点
        header.setFocusable(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        container.addView(header, lp);
    }

    /** 根据保存的自测状态刷新描述文字 */
    public final void refreshSelfTestStatus() {
        String summary = "还没测过";
        if (selfTestText == null) return;  // 重建期间还没有新的状态文字
        try {
            // 只看自测是否跑过以及保存的档位来决定显示文案
            boolean done = NetUtils.getPrefBoolean("mirror_selftest_done", false);
            if (done) {
                String tier = NetUtils.getPrefString("mirror_tier", "");
                // Tier values other than high, mid or low, including the empty default, map to an
                // empty label and show the plain tested text. A throw while reading preferences
                // keeps the not-tested text.
                String tierLabel = "high".equals(tier) ? "高档"
                        : "mid".equals(tier) ? "中档"
                                : "low".equals(tier) ? "低档"
                                        : "";
                summary = tierLabel.isEmpty() ? "已测过" : "已测过 · 当前按" + tierLabel + "运行";
            }
        } catch (Throwable ignored) {
        }
        selfTestText.setText(summary);
    }

    /** 安全获取 WifiInfo，出错时返回 null */
    public final WifiInfo getWifiInfo() {
        // WifiManager is taken from the application context. Failures from getConnectionInfo
        // become null, which each caller shows as unreadable.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return null;
        try {
            return wm.getConnectionInfo();
        } catch (Exception e) {
            return null;
        }
    }

    /** 格式化存储空间信息 */
    public static String formatStorage(File dir) {
        if (dir == null) return "不可读取";
        try {
            StatFs fs = new StatFs(dir.getAbsolutePath());
            // Sizes are block count times block size as longs; for example, 1,000,000 blocks of
            // 4096 bytes give 4,096,000,000 bytes. Any StatFs error becomes the unreadable text.
            long total = fs.getBlockCountLong() * fs.getBlockSizeLong();
            long avail = fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
            long used = total - avail;
            return FormatUtils.formatBytes(avail) + " / " + FormatUtils.formatBytes(total)
                    + "（已用 " + FormatUtils.percentOf(used, total) + "%）";
        } catch (Exception e) {
            return "不可读取";
        }
    }
}
