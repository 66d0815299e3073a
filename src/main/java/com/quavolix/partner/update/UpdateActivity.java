/*
 * Runs the update-check screen: it binds the views, lays them out side by side on a TV or stacked
 * otherwise, shows the last saved snapshot, and starts network-location detection and possibly an
 * automatic check. startCheck passes several gates (a check already running, a batch update,
 * location still unknown, a one-time warning on a CN network) before runCheck starts the
 * background check with a 150-second timeout. download and installApk move one item from
 * downloading, through package and signature checks, to the system installer, and updateFrom
 * chains downloads for a batch. Helper tasks get this activity and an int code, and work on its
 * public fields (items, adapter, flags, counters).
 */
package com.quavolix.partner.update;

import app.text.StringUtils;

import app.focus.FocusHelper;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.quavolix.partner.R;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.GeoInfo;
import app.network.NetUtils;
import app.network.DiagLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.transfer.UpdateCheckTask;
import app.transfer.WorkRunnable;

import app.ui.callbacks.UiUtils;

import app.update2.UpdateClickListener;
import app.update2.NetWarnClickListener;
import app.update2.UpdateScreenTask;
import app.update2.UpdateUtils;
import app.update2.UpdateTimerTask;
import app.update2.UpdateItem;
import app.update2.UpdateListAdapter;
import app.update2.CacheEntry;
import app.update2.WebSearch;
import app.update2.ApkCheckResult;

import callback.CheckOwner;

import app.install.InstallActions;

import device.DeviceUtils;

import androidx.constraintlayout.core.state.TargetCallback;

// 检查更新页面
public class UpdateActivity extends AppCompatActivity {

    /**
     * One formatter is shared by every call in this class. The pattern has no year, so the status
     * text cannot tell two years apart. SimpleDateFormat keeps mutable state, so calls should stay
     * on one thread.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

    // 列表模型
    public final ArrayList<UpdateItem> items = new ArrayList<>();
    /**
     * The adapter wraps the same items list, so each change to items below is followed by a notify
     * call on it.
     */
    public UpdateListAdapter adapter;

    public TextView countText, repoText, lastCheckText, statusText;
    public TextView networkText;
    public Switch autoCheckSwitch;
    public Button checkButton;
    public Button updateAllButton;
    public ProgressBar progressBar;
    public RecyclerView listView;

    // 创建失败时为 null
    public WebSearch webSearch;

    /**
     * Set by runCheck before its thread starts, so a second startCheck is refused while a check
     * runs.
     */
    public boolean checking = false;
    public boolean githubTesting = false;
    // 当前展示的是不是上次查过的缓存列表
    public boolean cacheShown = false;

    // 网络位置信息
    public final GeoInfo networkInfo = new GeoInfo();
    // 网络测出来没（没出来之前检查按钮等一下）
    public boolean geoResolved = false;
    /**
     * Marks that startCheck was put off because geoResolved was still false.
     */
    public boolean waitingGeo = false;

    // 逐个全部更新
    public boolean batchUpdating = false;
    /**
     * doneCount is the 1-based position of the item being downloaded (index + 1 in updateFrom).
     * successCount, failCount and totalCount feed the final summary.
     */
    public int totalCount, doneCount, successCount, failCount;

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set first in onDestroy. runCheck, setProgress and the cache steps in onCreate check it so
     * they skip UI work after the page is gone.
     */
    public boolean destroyed = false;

    // 正在下载的目标文件
    public File currentFile;
    // 正在下载的项目
    public UpdateItem currentItem;
    // 下载进度轮询，每 0.5 秒一次
    public final UpdateTimerTask progressTicker = new UpdateTimerTask(this, 2);
    // 进页面 7 秒后执行
    public final UpdateTimerTask checkTicker = new UpdateTimerTask(this, 0);
    // 检查超时保底
    public final UpdateTimerTask checkTimeout = new UpdateTimerTask(this, 1);

    // 已下载字节数
    public long downloadedBytes;
    // 下载开始时间
    public long downloadStartedAt;

    /**
     * Order matters: views and adapter come first, then listeners, layout, an initial refresh, the
     * cached list, and last the delayed and background work that reads these fields.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so the layout is inflated only after the scale step has
        // run.
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_update);
        FocusHelper.setupFocusNavigation(this, true);

        countText = findViewById(R.id.upd_count);
        repoText = findViewById(R.id.upd_repo);
        lastCheckText = findViewById(R.id.upd_last_check);
        statusText = findViewById(R.id.upd_status);
        findViewById(R.id.upd_summary);
        networkText = findViewById(R.id.upd_network);
        autoCheckSwitch = findViewById(R.id.auto_check_switch);
        checkButton = findViewById(R.id.btn_check);
        progressBar = findViewById(R.id.upd_progress);
        updateAllButton = findViewById(R.id.btn_update_all);
        listView = findViewById(R.id.upd_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new UpdateListAdapter(items, this);
        listView.setAdapter(adapter);
        // 关掉默认动画
        listView.setItemAnimator(null);

        // Catches Throwable, so Errors thrown while building WebSearch also leave the field null.
        // Every user of webSearch has to null-check it.
        try {
            webSearch = new WebSearch();
        } catch (Throwable t) {
            // 创建失败不影响打开页面
            webSearch = null;
        }

        // One listener class serves all the buttons. The int picks the action inside
        // UpdateClickListener.
        checkButton.setOnClickListener(new UpdateClickListener(this, 0));
        updateAllButton.setOnClickListener(new UpdateClickListener(this, 1));
        findViewById(R.id.btn_resolve).setOnClickListener(new UpdateClickListener(this, 2));
        findViewById(R.id.upd_check_again).setOnClickListener(new UpdateClickListener(this, 3));
        findViewById(R.id.upd_repo).setOnClickListener(new UpdateClickListener(this, 4));
        findViewById(R.id.upd_relays).setOnClickListener(new UpdateClickListener(this, 5));
        findViewById(R.id.upd_rec_apps).setOnClickListener(new UpdateClickListener(this, 6));

        // 启动先登一行，方便确认页面走到了哪一版
        android.util.Log.i("Update", "version 0.1.2 20261027 r29");

        // If the preference was never saved, the switch starts on.
        autoCheckSwitch.setChecked(NetUtils.getPrefBoolean("upd_auto_check", true));

        findViewById(R.id.btn_empty_import).setOnClickListener(new UpdateClickListener(this, 7));

        // 宽屏左右排列（左侧固定 300dp），否则上下排列
        boolean tv = DeviceUtils.isBravia();
        View box = findViewById(R.id.upd_box);
        View actions = findViewById(R.id.upd_actions);
        // The layout is changed only when both views exist and their parent is a LinearLayout. The
        // casts to LinearLayout.LayoutParams depend on that parent. Otherwise the XML layout is
        // kept.
        if (box != null && actions != null) {
            ViewParent parent = box.getParent();
            if (parent instanceof LinearLayout) {
                LinearLayout container = (LinearLayout) parent;
                LinearLayout.LayoutParams boxLp = (LinearLayout.LayoutParams) box.getLayoutParams();
                LinearLayout.LayoutParams actLp = (LinearLayout.LayoutParams) actions.getLayoutParams();
                // TV: the box is fixed at 300dp wide, and actions gets width 0 with weight 1, so
                // it takes the rest of the row. Otherwise actions gets height 0 with weight 1 and
                // fills the space below the box.
                if (tv) {
                    container.setOrientation(LinearLayout.HORIZONTAL);
                    boxLp.width = UiUtils.dpToPx(this, 300.0f);
                    boxLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    boxLp.weight = 0f;
                    actLp.width = 0;
                    actLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    actLp.weight = 1f;
                } else {
                    container.setOrientation(LinearLayout.VERTICAL);
                    boxLp.width = ViewGroup.LayoutParams.MATCH_PARENT; boxLp.height = ViewGroup.LayoutParams.WRAP_CONTENT; boxLp.weight = 0f;
                    actLp.width = ViewGroup.LayoutParams.MATCH_PARENT; actLp.height = 0; actLp.weight = 1f;
                    }
                // Setting the params again makes the views lay out with the new sizes.
                box.setLayoutParams(boxLp);
                actions.setLayoutParams(actLp);
                }
            }

        // This first pass runs before any cache is applied, so with cacheShown still false the
        // count reads "可更新 —".
        refreshCounts();
        refreshLastCheck();
        refreshUpdateAllButton();
        refreshNetworkText();
        updateEmptyState();

        // 页面打开时先放上一次查过的列表
        if (!destroyed) {
            CacheEntry cache = null;
            // A failed load counts the same as having no snapshot.
            try { cache = UpdateUtils.loadUpdateSnapshot(this); } catch (Throwable ignored) {}
            ArrayList<UpdateItem> cached;
            // There are three cases. A non-empty payload list replaces items and refreshes
            // everything. An empty list with a time above 0 only sets a status line. No snapshot
            // leaves the status text untouched.
            if (cache != null && !(cached = (ArrayList<UpdateItem>) cache.payload).isEmpty()) {
                items.clear();
                items.addAll(cached);
                cacheShown = true;
                adapter.notifyDataSetChanged();
                updateEmptyState();
                // The wording depends on whether the snapshot time falls on the current day.
                boolean today = UpdateUtils.isSameDay(cache.time, System.currentTimeMillis());
                statusText.setText(today
                        ? "今天 " + timeFormat.format(new java.util.Date(cache.time))
                            + " 查过了，发现 " + items.size() + " 个可更新"
                        : timeFormat.format(new java.util.Date(cache.time))
                            + " 查过，发现 " + items.size() + " 个可更新 · 点「检查更新」可以重新查");
                refreshCounts();
                refreshLastCheck();
                refreshUpdateAllButton();
            } else if (cache != null && cache.time > 0) {
                // 上次查过了，但没有可更新的，单独一句提示
                cacheShown = true;
                boolean today = UpdateUtils.isSameDay(cache.time, System.currentTimeMillis());
                statusText.setText(timeFormat.format(new java.util.Date(cache.time))
                        + (today ? " 已经查过了，没有新版本 · 明天会自动再查"
                            : " 查过，没有新版本 · 点「检查更新」可以重新查"));
                // The update-all button is not refreshed here, because items stays empty in this
                // branch.
                refreshCounts();
                refreshLastCheck();
            }
        }

        // 进页面先在后台把网络位置测了
        handler.postDelayed(checkTicker, 7000);
        // Location detection runs on its own thread so onCreate returns without waiting for the
        // network.
        new Thread(new UpdateScreenTask(this, 3), "upd-geo").start();

        // 今天还没查过时，延迟 400ms 执行
        if (!destroyed) {
            // lastCheck stays 0 when there is no snapshot or loading fails, and 0 counts as not
            // checked today. So a snapshot from yesterday, or none at all, schedules the automatic
            // run after 400 ms.
            long lastCheck = 0;
            try {
                CacheEntry c = UpdateUtils.loadUpdateSnapshot(this);
                if (c != null) lastCheck = c.time;
            } catch (Throwable ignored) {}
            boolean checkedToday = lastCheck > 0 && UpdateUtils.isSameDay(lastCheck, System.currentTimeMillis());
            if (!checkedToday) handler.postDelayed(new UpdateScreenTask(this, 0), 400);
        }

        // View.post waits until the button is attached, so this task runs after the first layout.
        checkButton.post(new UpdateScreenTask(this, 4));
    }

    @Override
    public final void onDestroy() {
        // The flag is raised before anything else, so code that checks it stops early during
        // teardown.
        destroyed = true;
        super.onDestroy();
        // A null token clears every pending runnable on this handler, including the three tickers
        // and any delayed check.
        handler.removeCallbacksAndMessages(null);
        if (webSearch != null) {
            webSearch.getClass();
        }
        webSearch = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Only the counts panel is recomputed on return to this screen.
        refreshCounts();
    }

    // 开始检查更新

    public final void startCheck() {
        // Gate order: a running check, then a batch, then unknown location, then the CN warning.
        // Each gate returns without starting a check.
        if (checking) {
            UiUtils.showToast(this, "正在检查，等这一轮跑完");
            return;
        }
        if (batchUpdating) {
            UiUtils.showToast(this, "正在批量更新，等这一轮跑完再检查");
            return;
        }
        // 网络没测完先等一下
        if (!geoResolved) {
            waitingGeo = true;
            statusText.setText("正在判断网络位置，马上开始检查…");
            return;
        }
        // 国内网络：先提醒一次
        GeoInfo net = networkInfo;
        // The dialog can show only when the location was identified and the country code is CN, in
        // any letter case. Unidentified networks go straight to runCheck.
        if (net.identified && "CN".equalsIgnoreCase(net.countryCode)) {
            boolean warned = false;
            try {
                // 按网络分区记住：同一个分区 30 天内不重复问
                String warnedKey = NetUtils.getPrefString("upd_net_warned", "");
                // The warning counts as given only if the stored key matches the current
                // networkKey and the stored time is within 30 days. The 30L keeps the math in
                // long: 2,592,000,000 ms is above the int limit of 2,147,483,647, so int math
                // would overflow.
                if (warnedKey.length() != 0 && warnedKey.equals(networkKey())) {
                    long at = NetUtils.getPrefs().getLong("upd_net_warned_at", 0);
                    if (at > 0 && System.currentTimeMillis() - at < 30L * 24 * 3600 * 1000) warned = true;
                }
            } catch (Throwable ignored) {}
            // Any preference error leaves warned false, so the dialog is shown.
            if (!warned) {
                // This path does not call runCheck itself. "先不检查" only closes the dialog, and the
                // other two buttons hand control to NetWarnClickListener with codes 1 and 0.
                new AlertDialog.Builder(this)
                        .setTitle("当前网络可能连不上")
                        .setMessage("检测到你的当前网络地址在" + net.location + "（" + net.ip + "）。\n\n"
                                + "检查更新需要访问境外服务，国内网络通常需要代理才能连上。"
                                + "如果这台机器配了代理，直接点「继续检查」就行。")
                        .setNegativeButton("先不检查", null)
                        .setNeutralButton("不再提醒", new NetWarnClickListener(this, 1))
                        .setPositiveButton("继续检查", new NetWarnClickListener(this, 0))
                        .show();
                return;
            }
        }
        runCheck();
    }

    public final void runCheck() {
        if (destroyed) return;
        // Flag, button text and progress are set on the calling thread before the worker starts.
        checking = true;
        checkButton.setText("正在检查…");
        setProgress(5, "正在检查更新");
        CheckOwner checkCallback = new CheckOwner(this, 13);
        TargetCallback stateCallback = new TargetCallback(this, 12);
        new Thread(new UpdateCheckTask(this, stateCallback, this, checkCallback, 3), "upd-check").start();
        // 整轮最长 150s 保底
        handler.removeCallbacks(checkTimeout);
        handler.postDelayed(checkTimeout, 150000);
    }

    // 下载

    // 下载一个安装包
    // batchDone 传了说明是逐个全部更新，下完自动跑下一个
    public final void download(final UpdateItem item, final WorkRunnable batchDone) {
        // During a batch, only calls that pass the batch's own batchDone get through.
        if (batchUpdating && batchDone == null) {
            UiUtils.showToast(this, "正在批量更新，等这一轮跑完再单独操作");
            return;
        }
        // 已经在下载中：跳过，批量时直接走下一个
        if (item.state == 1) {
            // In a batch, an item already downloading is skipped by moving straight on, so the
            // chain does not stall.
            if (batchDone != null) batchDone.run();
            return;
        }

        // Progress, speed and error are reset before the worker starts. The row is notified only
        // if the item is in the list; indexOf compares with equals.
        item.state = 1;
        item.progress = 0;
        item.speedText = "";
        item.errorMessage = "";
        int idx = items.indexOf(item);
        if (idx >= 0) adapter.notifyItemChanged(idx);

        // The result of mkdirs is not checked.
        final File target = apkFileFor(item);
        // 下载前先把目录建好
        File dir = target.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();

        // 写一行诊断：确认下的是想要的文件
        DiagLog.appendToLog(this, "开始下载 " + item.title + " " + item.latestVersion
                + " 期望大小=" + (item.apk != null ? item.apk.size : -1L)
                + " 目标=" + target.getName());

        // These fields describe one active download. A new call overwrites them, so only the
        // latest download is tracked.
        currentFile = target;
        currentItem = item;
        downloadedBytes = 0;
        downloadStartedAt = System.currentTimeMillis();
        // Remove-then-post keeps one pending progress tick; the first one fires 500 ms from now.
        handler.removeCallbacks(progressTicker);
        handler.postDelayed(progressTicker, 500);

        new Thread(new UpdateCheckTask(this, item, target, batchDone, 2), "upd-download").start();
    }

    /**
     * Clears the tracked file and item and stops progress ticks. It does not touch the worker
     * thread or the item's state.
     */
    public final void cancelDownload() {
        currentFile = null;
        currentItem = null;
        handler.removeCallbacks(progressTicker);
    }


    /**
     * Focus is posted rather than set directly, so it runs after pending layout. An empty list
     * sends focus to the check button.
     */
    public final void focusListOrCheckButton() {
        if (items.isEmpty()) {
            if (checkButton != null) checkButton.post(new UpdateScreenTask(this, 1));
            return;
        }
        if (listView == null) return;
        listView.post(new UpdateScreenTask(this, 2));
    }

    // 安装

    // 验包 -> 验签名 -> 记下包类型 -> 拉起安装器
    public final void installApk(File file, UpdateItem item) {
        // 文件状态写一行到诊断日志（名字+字节大小）
        DiagLog.appendToLog(this, "installApk 文件=" + file.getName() + " " + file.length());
        // The log line is written before this check. For a missing file, File.length() reports 0.
        if (!file.exists()) {
            UiUtils.showToast(this, "安装包不存在，请重新下载");
            return;
        }
        ApkCheckResult apk = UpdateUtils.verifyApk(this, item.packageName, file);
        // 写一行判断依据到诊断日志
        DiagLog.appendToLog(this, "验货 ok=" + apk.ok + " reason=" + apk.reason
                + " pkg=" + apk.packageName + " ver=" + apk.versionName);
        // A failed file is deleted, so the next try downloads it again. The item moves to state 3
        // with the error shown in its row, the status line and a toast.
        if (!apk.ok) {
            file.delete();
            // 没过检查时优先用检查给出的理由
            String reason = (apk.reason != null && apk.reason.length() != 0) ? apk.reason : "这个安装包没通过检查，请重新下载";
            item.state = 3;
            item.errorMessage = reason;
            int idx = items.indexOf(item);
            if (idx >= 0) adapter.notifyItemChanged(idx);
            statusText.setText(item.title + "：" + reason);
            UiUtils.showToast(this, reason);
            return;
        }
        // 验签名：和本机已装应用的签名不一样就不让过
        String sigErr = checkSignature(apk, item.packageName);
        // null means the signature check passed.
        if (sigErr != null) {
            file.delete();
            item.state = 3;
            item.errorMessage = sigErr;
            int idx = items.indexOf(item);
            if (idx >= 0) adapter.notifyItemChanged(idx);
            statusText.setText(item.title + "：" + sigErr);
            UiUtils.showToast(this, sigErr);
            return;
        }
        // 按包名记下类型，格式为 "包名=值"，多条用 ; 分隔，同包名只留一条
        String pkg = item.packageName;
        // The saved value is a list like "a=3;b=5". Each entry for this package is dropped, and so
        // are empty pieces, before the new entry is added at the end. So saving a=7 gives
        // "b=5;a=7". The key includes "=", so a package named "a" never matches an entry for "ab".
        // Nothing is saved when abiKind is -1.
        if (pkg != null && pkg.length() != 0 && item.abiKind != -1) {
            // Any failure reading or saving the kind list is swallowed, so it never blocks the
            // install.
            try {
                String kind = NetUtils.getPrefString("upd_pkg_kind", "");
                String key = pkg + "=";
                StringBuilder sb = new StringBuilder();
                for (String line : kind.split(";")) {
                    if (line.length() == 0 || line.startsWith(key)) continue;
                    if (sb.length() > 0) sb.append(';');
                    sb.append(line);
                }
                if (sb.length() > 0) sb.append(';');
                sb.append(key).append(item.abiKind);
                NetUtils.saveString("upd_pkg_kind", sb.toString());
            } catch (Throwable ignored) {}
        }
        DiagLog.appendToLog(this, "准备拉起安装器");
        // Hands the verified file to the installer. InstallActions gets the item and code 7.
        NetUtils.installFromFile(this, file, new InstallActions(this, item, 7));
    }

    // 网络分区标识：地址|国家
    public final String networkKey() {
        GeoInfo net = networkInfo;
        // A null ip becomes an empty string, but a null countryCode is joined as the text "null".
        // For example, ip null and country "US" give "|US".
        return (net.ip == null ? "" : net.ip) + "|" + net.countryCode;
    }

    // 全部更新按钮的状态和文字
    public final void refreshUpdateAllButton() {
        // The button is dimmed to 0.6 during a batch, full opacity when items exist, and 0.5
        // otherwise. With doneCount 0 and totalCount 5 the text reads "正在更新 1/5", because of
        // Math.max.
        boolean anyPending = !batchUpdating && !items.isEmpty() && items.size() > 0;
        updateAllButton.setAlpha(batchUpdating ? 0.6f : anyPending ? 1.0f : 0.5f);
        updateAllButton.setText(batchUpdating ? "正在更新 " + Math.max(doneCount, 1) + "/" + totalCount : "全部更新");
    }

    public final void refreshLastCheck() {
        // 0 means no check time has been saved.
        long last = NetUtils.getPrefs().getLong("upd_last_check", 0);
        lastCheckText.setText(last == 0 ? "未检查" : timeFormat.format(new java.util.Date(last)));
    }

    // 网络位置提示，按情况用不同文字色
    public final void refreshNetworkText() {
        if (networkText == null) return;
        // There are three texts: still resolving or not identified (secondary color), CN (primary
        // accent), and anything else (success color).
        if (!geoResolved) {
            networkText.setText("正在判断网络位置…");
            networkText.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            return;
        }
        GeoInfo net = networkInfo;
        if (!net.identified) {
            networkText.setText("网络位置未识别 · 连不上的话换个线路");
            networkText.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        } else if ("CN".equalsIgnoreCase(net.countryCode)) {
            networkText.setText("国内网络 · 连不上的话换个线路");
            networkText.setTextColor(ContextCompat.getColor(this, R.color.accent_primary));
        } else {
            networkText.setText("国际网络 · 可以检查更新");
            networkText.setTextColor(ContextCompat.getColor(this, R.color.accent_success));
        }
    }

    // 刷新计数面板
    public final void refreshCounts() {
        int update = items.size();
        // The count shows a dash until a snapshot or check result has been shown. The color
        // depends only on whether items is non-empty.
        countText.setText(cacheShown ? StringUtils.formatCount(update, "可更新 ") : "可更新 —");
        countText.setTextColor(ContextCompat.getColor(this, update > 0
                ? R.color.tools_accent : R.color.update_count_none));
        repoText.setText("仓库 " + UpdateUtils.getRepoIndex().size());
    }

    // 设置进度
    public final void setProgress(int percent, String desc) {
        // Out-of-range values are clamped, so 120 becomes 100 and -5 becomes 0. Each call also
        // makes the bar visible. A null or empty desc adds no bracketed part.
        if (destroyed) return;
        if (percent < 0) percent = 0;
        if (percent > 100) percent = 100;
        if (progressBar != null) {
            UiUtils.setVisible(progressBar, true);
            progressBar.setProgress(percent);
        }
        statusText.setText(StringUtils.formatPercent(percent, "正在检查更新… ", "%")
                .append(desc == null || desc.isEmpty() ? "" : StringUtils.wrap("（", desc, "）"))
                .toString());
    }

    // 验签名：比安装包的签名和本机已装应用的签名。
    // 过关返回 null，不过关返回提示文字
    public final String checkSignature(ApkCheckResult apk, String pkg) {
        // Only a mismatch returns an error. It passes when pkg is empty, when getPackageInfo
        // throws (for example, the app is not installed), when the installed digest is empty, or
        // when the APK signature is empty. The digests are compared ignoring case.
        if (pkg != null && pkg.length() != 0) {
            String installedSig = "";
            try {
                // From API 28 the signing-certificates flag is added to the legacy signatures
                // flag.
                int flags = Build.VERSION.SDK_INT >= 28
                        ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                        : PackageManager.GET_SIGNATURES;
                installedSig = UpdateUtils.signatureDigest(getPackageManager().getPackageInfo(pkg, flags));
            } catch (Throwable ignored) {}
            if (installedSig.length() != 0) {
                String apkSig = apk.signature;
                if (apkSig != null && apkSig.length() != 0) {
                    if (installedSig.equalsIgnoreCase(apk.signature)) {
                        return null;
                    }
                    return "这个包跟已装应用的签名不一样，装不上；要先卸载原来的应用再装";
                }
            }
        }
        return null;
    }


    public final void updateFrom(final ArrayList<UpdateItem> list, final int index) {
        // The batch ends once index reaches the list size. With 3 items, indexes 0–2 download and
        // index 3 shows the summary. With no failures the summary uses totalCount; otherwise it
        // shows success and fail counts.
        if (index >= list.size()) {
            batchUpdating = false;
            refreshUpdateAllButton();
            adapter.notifyDataSetChanged();
            refreshCounts();
            String summary = failCount == 0
                    ? StringUtils.formatCountLine(new StringBuilder(), " 个已下载完，按提示点「安装」即可", totalCount)
                    : StringUtils.formatCountLine(new StringBuilder().append(successCount).append(" 个成功，"), " 个失败，失败的可以单独重试", failCount);
            statusText.setText(summary);
            UiUtils.showToast(this, summary);
            return;
        }
        final UpdateItem current = list.get(index);
        // doneCount is 1-based, so index 0 shows "1/total".
        doneCount = index + 1;
        refreshUpdateAllButton();
        statusText.setText("正在更新 " + doneCount + "/" + totalCount + "：" + current.title);
        // WorkRunnable carries the list and this index, so the chain can go on after this item's
        // download.
        download(current, new WorkRunnable(this, current, list, index, 5));
    }

    // 列表空时显示空态
    public final void updateEmptyState() {
        boolean empty = items.isEmpty();
        // The empty view and the list are always shown opposite to each other, and focus is moved
        // again after each change.
        UiUtils.setVisible(findViewById(R.id.expand_empty), empty);
        UiUtils.setVisible(listView, !empty);
        focusListOrCheckButton();
    }

    public final File apkFileFor(UpdateItem item) {
        // 文件名用包名，没有包名再退回作者/仓库
        String key = item.packageName != null ? item.packageName
                : item.matchedRepo.replace('/', '_');
        String fileName = StringUtils.buildFileName(new StringBuilder().append(key).append("-"), item.latestVersion, ".apk");
        // Every APK lands in an "apk" folder under the app's private files directory.
        return new File(new File(getFilesDir(), "apk"), fileName);
    }

}
