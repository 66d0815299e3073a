/*
 * Builds the home screen: a header of device facts (name, network, chip, memory and storage) and a
 * grid of feature cards that open other screens by class name. The card list is fixed once per
 * process in a static block, and DeviceUtils.isBravia also decides the launcher button, the
 * shortcut row direction and the grid's column count. refreshInfo fills the header in onCreate and
 * again on each onResume, which also refocuses the first card and runs a self-update check.
 */
package com.quavolix.partner.ui;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

import device.DeviceUtils;

import app.album.ChipInfo;
import app.album.SocCaps;

import app.focus.FocusHelper;

import app.network.FormatUtils;
import app.network.NetUtils;

import app.update.HomeMenuItem;

import app.transfer.FocusFirstChild;
import app.transfer.WorkRunnable;

import app.ui.callbacks.HomeClickListener;
import app.ui.callbacks.ThemeUpdateHandler;
import app.ui.callbacks.HomeMenuAdapter;
import app.ui.callbacks.UiUtils;

import app.update2.UpdateChecker;

import java.util.ArrayList;

/**
 * 首页:顶部设备信息 + 功能菜单网格。
 */
public class HomeActivity extends AppCompatActivity {
    private static final String TAG = "Home";
    public TextView titleText, gatewayText, wifiText, deviceTypeText, networkTypeText, chipText, memoryText, versionText, subtitleText ;

    // 按类名打开页面;类不存在返回 false。
    public final boolean openActivityByName(String classKey, Bundle extras) {
        // Returns false only when the class is missing; any other failure while building or
        // starting the intent shows a toast and still returns true, so false means solely that the
        // class was not found.
        try {
            Class<?> target = Class.forName(classKey);            Intent intent = new Intent(this, target);
            if (extras != null) intent.putExtras(extras);
            startActivity(intent);
            return true;        } catch (ClassNotFoundException e) {
            Log.w(TAG, "missing activity " + classKey, e);
            return false;        } catch (Exception e) {
            Log.w(TAG, "openByName " + classKey, e);
            UiUtils.showToast(this, getString(R.string.error_open_activity));
            return true;        }
    }

    // ================================================================
    // 数据模型 + 加载
    // ================================================================

    /** 首页菜单项;扫码遥控仅电视/盒子端提供。 */
    public static final ArrayList<HomeMenuItem> menuItems;

    static {
        // Built once at class initialisation, so the Bravia check runs once per process; the list
        // has 8 entries, or 9 with the scan card first on Bravia devices.
        ArrayList<HomeMenuItem> list = new ArrayList<>();
        if (DeviceUtils.isBravia()) {
            list.add(new HomeMenuItem("scan", "扫码遥控", "手机扫码操作全部",
                    R.drawable.ic_home_scan, "com.quavolix.partner.ui.ScanConsoleActivity"));
        }
        list.add(new HomeMenuItem("mirror", "投屏", "照片视频推上电视看", R.drawable.ic_home_mirror,
                "com.quavolix.partner.cast.AlbumActivity"));
        list.add(new HomeMenuItem("transfer", "传文件", "电视手机互相收发",
                R.drawable.ic_home_transfer, "com.quavolix.partner.transfer.SendActivity"));
        list.add(new HomeMenuItem("install", "装应用", "贴个网址自动下装",
                R.drawable.ic_home_install, "com.quavolix.partner.tools.PushInstallActivity"));
        list.add(new HomeMenuItem("subs", "订阅助手", "频道订阅与管理", R.drawable.ic_home_subs,
                "com.quavolix.partner.subs.SubsActivity"));
        list.add(new HomeMenuItem("update", "应用更新", "检查应用新版本", R.drawable.ic_home_update,
                "com.quavolix.partner.update.UpdateActivity"));
        list.add(new HomeMenuItem("tools", "工具箱", "清理检修与管理", R.drawable.ic_home_tools,
                "com.quavolix.partner.tools.ToolsActivity"));
        list.add(new HomeMenuItem("settings", "设置", "网络、文件与开关", R.drawable.ic_home_settings,
                "com.quavolix.partner.ui.SettingsActivity"));
        list.add(new HomeMenuItem("about", "关于", "版本、作者与二维码", R.drawable.ic_home_about,
                "com.quavolix.partner.ui.AboutActivity"));
        menuItems = list;
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_home);
        FocusHelper.setupFocusNavigation(this, true);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService("window");
        if (wm != null) { wm.getDefaultDisplay().getMetrics(dm); }
        titleText = findViewById(R.id.title);
        versionText = findViewById(R.id.version);
        subtitleText = findViewById(R.id.subtitle);
        deviceTypeText = findViewById(R.id.device);
        networkTypeText = findViewById(R.id.network_type);
        wifiText = findViewById(R.id.wifi);
        gatewayText = findViewById(R.id.gateway);
        chipText = findViewById(R.id.chip);
        memoryText = findViewById(R.id.memory);
        // Read once into a local and reused for the launcher button, the tile row and the column
        // count.
        boolean isBravia = DeviceUtils.isBravia();
        Log.i(TAG, "home push app one tap");
        View pushAppButton = findViewById(R.id.btn_bravia_launcher);
        // Off Bravia the launcher button is hidden and gets no listener; on Bravia it gets
        // HomeClickListener 0.
        if (!isBravia) { pushAppButton.setVisibility(View.GONE); }
        else { pushAppButton.setOnClickListener(new HomeClickListener(this, 0)); }
        // 第二行快捷卡:电视/盒子端横排等分,手机端竖排。
        LinearLayout row1 = findViewById(R.id.homeTileRow1);
        LinearLayout row2 = findViewById(R.id.homeTileRow2);
        // row1 is only null-checked; row2 is re-laid out only when both rows exist.
        if (row1 != null && row2 != null) {
            if (isBravia) {
        row2.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < row2.getChildCount(); i++) {
                View cell = row2.getChildAt(i);
                // Width 0 with weight 1.0 gives each cell an equal share, and every cell after the
                // first gets an 8dp start margin, e.g. three cells split the row width minus 16dp.
                LinearLayout.LayoutParams cellParams =
                        new LinearLayout.LayoutParams(0,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                if (i > 0) { cellParams.setMarginStart(UiUtils.dpToPx(this, 8.0F)); }
                cell.setLayoutParams(cellParams);
            }
            } else {
                // Stacked: MATCH_PARENT width, and a 6dp top gap goes before every cell
                // except the first.
                row2.setOrientation(LinearLayout.VERTICAL);
                for (int i = 0; i < row2.getChildCount(); i++) {
                    View cell = row2.getChildAt(i);
                    LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);if (i > 0) { cellParams.topMargin = UiUtils.dpToPx(this, 6.0F); }
                    cell.setLayoutParams(cellParams);
                }
            }
        }
        // refreshInfo needs all nine header TextViews, which are bound above.
        refreshInfo();
        findViewById(R.id.btn_settings_toggle).setOnClickListener(new HomeClickListener(this, 1));
        RecyclerView menuList = findViewById(R.id.mainMenu);
        // 手机小屏:竖屏单列、横屏两列;电视/盒子端或大屏三列。
        int cols;
        // Screens at 600dp smallest width or wider, and all Bravia
        // devices, get 3 columns.
        if (!isBravia && getResources().getConfiguration().smallestScreenWidthDp < 600) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                cols = 1;
            } else {
                cols = 2;
            }
        } else {
            cols = 3;
        }
        HomeMenuAdapter menuAdapter = new HomeMenuAdapter(this, isBravia);
        menuList.setLayoutManager(new GridLayoutManager(this, cols));
        menuList.setHasFixedSize(true);
        menuList.setAdapter(menuAdapter);
        // A cache as large as the menu keeps every bound card view, so scrolling back does not
        // rebind them.
        menuList.setItemViewCacheSize(menuItems.size());
        if (cols == 1) {
            // 单列:卡片固定 104dp 高。
            menuAdapter.itemHeight = UiUtils.dpToPx(this, 104.0F);
            // notifyDataSetChanged makes cards already bound pick up the new itemHeight.
            menuAdapter.notifyDataSetChanged();
        } else {
            // 多列:按行数在布局完成后处理卡片。
            int rowCount = (menuItems.size() + cols - 1) / cols;
            menuList.post(new WorkRunnable(this, menuList, menuAdapter, rowCount, 2));
        }
    }

    @Override public final void onResume() {
        super.onResume();
        refreshInfo();
        RecyclerView menuList = findViewById(R.id.mainMenu);
        if (menuList != null) {
            // The 120 ms delay lets the grid lay out after resuming before FocusFirstChild looks
            // for the first card.
            menuList.postDelayed(new FocusFirstChild(menuList, 2), 120L);
        }
        // 回前台检查应用更新。
        try { UpdateChecker.checkSelfUpdate(this, new ThemeUpdateHandler(this), false); } catch (Throwable t) { /* ignore */ }
    }

    // ================================================================
    // 顶部设备信息
    // ================================================================
    public final void refreshInfo() {
        // Each call rewrites every header field, so a resume picks up IP, gateway or memory
        // changes; a null IP shows a fixed not-connected text and a null gateway an empty line.
        titleText.setText(R.string.app_name);
        versionText.setText("版本 0.1.2 · 20261027 · 示例作者 出品");
        subtitleText.setText(R.string.home_subtitle);
        deviceTypeText.setText(DeviceUtils.getNickname());
        networkTypeText.setText(DeviceUtils.isBravia() ? "电视/盒子端" : "手机端");
        String localIp = NetUtils.getLocalIpv4();
        wifiText.setText(localIp == null ? "未连 Wi-Fi" : localIp);
        String gw = NetUtils.getGatewayAddress(this);
        gatewayText.setText(gw == null ? "" : ("网关 " + gw));
        String chipName = "未知芯片";
        // Any failure in the chip lookup, or a null or empty chip name, leaves the unknown-chip
        // default.
        try {
            ChipInfo cpuInfo = SocCaps.getProfile(this);
            if (cpuInfo != null && cpuInfo.chipName != null && !cpuInfo.chipName.isEmpty()) {
                chipName = cpuInfo.chipName;
            }
        } catch (Throwable t) { /* ignore */ }
        chipText.setText(chipName);
        StringBuilder memSb = new StringBuilder();
        long totalMemMb = 0;
        try {
            ActivityManager am = (ActivityManager) getSystemService("activity");
            if (am != null) {
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memInfo);
                // totalMem is in bytes, so dividing by 1 MiB gives whole megabytes, e.g.
                // 2147483648 bytes become 2048 MB and then gb 2.0 below.
                totalMemMb = memInfo.totalMem / (1024L * 1024L);
            }
        } catch (Throwable t) { /* ignore */ }
        // A zero total, from a missing service or a caught failure, leaves the memory part empty.
        if (totalMemMb > 0) {
            double gb = (double) totalMemMb / 1024.0;
            // 取首个不低于实际值(容差 0.05GB)的常见档位;都不够时保留一位小数。
            double rounded = Math.round(gb * 10.0) / 10.0;
            double[] tiers = NetUtils.ramSizesGb;
            // The loop reads exactly 11 entries, so ramSizesGb must hold at least 11; the first
            // within tolerance wins, and if none fits the one-decimal value stays, e.g. gb 3.809
            // gives Math.round(38.09) / 10 = 3.8.
            for (int tier = 0; tier < 11; tier++) {
                if (gb <= tiers[tier] + 0.05) { rounded = tiers[tier]; break; }
            }
            // 整数档显示成不带小数的 GB。
            if (Math.abs(rounded - Math.rint(rounded)) < 0.01) {
                // Reached when rounded is within 0.01 of a whole number, which then prints without
                // decimals, e.g. 4.0 as 4GB; otherwise 3.8 prints as 3.8GB.
                memSb.append(String.valueOf((long) Math.rint(rounded))).append("GB");
            } else {
                memSb.append(String.valueOf(rounded)).append("GB");
            }
            memSb.append(" 运存");
        }
        // 存储总量取 /data 分区。
        long dataTotalBytes = 0;
        // Any failure reading the /data partition leaves the total at zero, and the storage part
        // is then left out.
        try {
            StatFs dataStatFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            dataTotalBytes = dataStatFs.getTotalBytes();
        } catch (Throwable t) { /* ignore */ }
        if (dataTotalBytes > 0) {
            // The separator goes in only when the memory part is non-empty, so the line is memory
            // and storage joined by a dot, either half alone, or empty when both totals are zero.
            if (memSb.length() > 0) memSb.append(" · ");
            memSb.append(FormatUtils.formatBytes(dataTotalBytes));
            memSb.append(" 存储");
        }
        memoryText.setText(memSb.toString());
    }

}
