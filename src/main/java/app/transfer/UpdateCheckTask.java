/*
 * A Runnable that does one of several jobs chosen by kind, with its four Object fields cast to
 * different types in each case. Kinds 1, 2 and 3 do blocking network or disk work and then hand a
 * result task to UiUtils.post, while kind 0 and the default branch only touch views. The update
 * check runs as kind 3 in the background: it matches installed apps to repositories, searches in
 * parallel for a few unmatched ones, queries releases within a rate-limit quota and builds
 * UpdateItems. It then posts a kind-4 instance of this class, which writes the results and a
 * status line into the UpdateActivity.
 */
package app.transfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavolix.partner.update.UpdateActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.album.PlaybackPosition;
import app.network.DiagLog;
import app.network.NetUtils;
import app.install.InstallActions;
import callback.CheckOwner;
import app.update2.ReleaseInfo;
import app.ui.callbacks.UiUtils;
import app.update2.AppNameMatcher;
import app.update2.CacheEntry;
import app.update2.DownloadCallback;
import app.update2.DownloadDoneTask;
import app.update2.InstalledAppInfo;
import app.update2.ProbeResultTask;
import app.update2.ProgressRunnable;
import app.update2.Relay;
import app.update2.ReleaseScraper;
import app.update2.StoreFilter;
import app.update2.TaskResult;
import app.update2.UiTask;
import app.update2.UpdateException;
import app.update2.UpdateItem;
import app.update2.UpdateUtils;
import net.jalvovia.exchange.RepoMatch;

/** 按 kind 分发的 Runnable：
 *   0 = 显示图标与说明文字
 *   1 = 探测中继延迟
 *   2 = 下载更新包
 *   3 = 后台检查更新，结束后投递 kind=4
 *   4 = 在 UI 线程展示检查结果
 */
public final class UpdateCheckTask implements Runnable {
    /**
     * Values 0 to 3 select their own case; any other value, 4 included, runs the default
     * result-display branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /** 通用构造：各参数含义由 kind 决定 */
    public UpdateCheckTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /** kind=4：检查结束后在 UI 线程展示结果 */
    public UpdateCheckTask(androidx.constraintlayout.core.state.TargetCallback stateCallback, ArrayList items,
                    String msg, String[] searchNote) {
        // searchNote goes into third and msg into fourth, the positions from which the default
        // branch reads them; the array is the same object that kind 3 fills.
        this.kind = 4;
        this.first = stateCallback;
        this.second = items;
        this.fourth = msg;
        this.third = searchNote;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                final Bitmap brandIcon = (Bitmap) this.first;
                final ImageView ivBrand = (ImageView) this.second;
                final TextView tvBrandDesc = (TextView) this.third;
                final String descText = (String) this.fourth;
                // A null bitmap leaves the current image unchanged; the description text is set in
                // every case.
                if (brandIcon != null) ivBrand.setImageBitmap(brandIcon);
                tvBrandDesc.setText(descText);
                break;
            }
            case 1: {
                Relay probedRelay = (Relay) this.first;
                Context ctx = (Context) this.second;
                // A single-element array serves as an out parameter that probeRelayLatency fills
                // with the round-trip time.
                long[] rtt = new long[1];
                int httpCode = 0;
                // If the probe throws, httpCode stays 0 and rtt stays 0, and the relay is recorded
                // with those values.
                try { httpCode = UpdateUtils.probeRelayLatency(probedRelay.url, rtt); } catch (Throwable ignored) {}
                long rttMs = rtt[0];
                try {
                    // The relay is recorded as reachable only when a nonzero HTTP code came back;
                    // if saving fails, the result is still posted.
                    UpdateUtils.saveRelayDelay(ctx, probedRelay.url, rttMs, httpCode != 0);
                } catch (Throwable ignored) {}
                // The AtomicInteger in fourth is passed through unchanged to the UI-side result
                // task.
                UiUtils.post(new ProbeResultTask((InstallActions) this.third, probedRelay, rttMs, httpCode, (AtomicInteger) this.fourth));
                break;
            }
            case 2: {
                final UpdateActivity act = (UpdateActivity) this.first;
                final UpdateItem item = (UpdateItem) this.second;
                final File dlTmp = (File) this.third;

                boolean ok;
                // A one-slot holder for the error text from the download; it starts empty, so a
                // successful run logs an empty err.
                String[] outErr = new String[]{""};
                try {
                    // Two separate DownloadCallback instances, both built from act and item, fill
                    // two parameter positions.
                    ok = UpdateUtils.downloadWithRetries(item.apk, dlTmp,
                        new DownloadCallback(act, item), outErr,
                        new DownloadCallback(act, item));
                } catch (Throwable t) {
                    outErr[0] = "这台电视内存不够，关掉一些应用再试一次";
                    ok = false;
                }
                // Logs the bytes actually on disk against the expected item.size; File.length()
                // gives 0 if the temporary file does not exist.
                DiagLog.appendToLog(act, "下载结束 ok=" + ok
                    + " err=" + outErr[0]
                    + " 文件=" + dlTmp.length() + "/" + item.size);
                // The outcome is posted whether or not the download succeeded, and fourth is
                // handed on as the WorkRunnable.
                UiUtils.post(new DownloadDoneTask(
                    act, item, ok, dlTmp, outErr, (WorkRunnable) this.fourth));
                break;
            }
            case 3: {
                final UpdateActivity act = (UpdateActivity) this.first;
                // Stays empty on failure and is posted in that state.
                ArrayList items = new ArrayList();
                // Filled near the end of the check and read as element 0 by the kind-4 branch.
                final String[] searchNote = new String[1];
                try { UpdateUtils.loadUpdateSnapshot(act); } catch (Throwable ignored) {}
                androidx.constraintlayout.core.state.TargetCallback stateCallback = (androidx.constraintlayout.core.state.TargetCallback) this.second;
                // A null msg means success; any text here blocks both the last-check timestamp and
                // the snapshot cache.
                String msg = null;
                // 先单独探测可达性（独立 try-catch）
                boolean useScraper = false;
                try {
                    // true selects fetchRateLimit and fetchReleaseInfo, while false selects
                    // ReleaseScraper.findDownloadRelease for each repository.
                    useScraper = UpdateUtils.isGithubReachable();
                } catch (Throwable ignored) {}
                try {
                    // 限流状态只在可达时读取，否则按 8 次额度算
                    PlaybackPosition rate = new PlaybackPosition();
                    int budget = 8;
                    if (useScraper) {
                        rate = UpdateUtils.fetchRateLimit();
                        // The rate-limit index is the remaining budget; a negative value is
                        // treated as 8.
                        budget = rate.index;
                        if (budget < 0) budget = 8;
                    }
                    boolean exhausted = (budget == 0);
                    // Examples: budget 0 gives quota 0, 3 gives 1, 8 gives 4, and 10 gives 6; the
                    // quota never drops to 0 unless the budget is 0.
                    int scanQuota = exhausted ? 0 : (budget > 4 ? budget - 4 : 1);
                    ArrayList<InstalledAppInfo> installed = UpdateUtils.findOtherApps(act);
                    LinkedHashMap bindings = UpdateUtils.loadBindings(act);
                    // Insertion order decides query order: bound apps first, then scraped matches,
                    // then index-only repositories, so the quota cuts off the later ones. Two apps
                    // resolving to the same repository leave only the later one.
                    LinkedHashMap<String, InstalledAppInfo> byResolved = new LinkedHashMap<String, InstalledAppInfo>();
                    ArrayList<InstalledAppInfo> unresolved = new ArrayList<InstalledAppInfo>();
                    for (int ii = 0; ii < installed.size(); ii++) {
                        InstalledAppInfo app = installed.get(ii);
                        RepoMatch m = AppNameMatcher.lookupOverride(app, bindings);
                        if (m.isSuccessful()) byResolved.put(m.name, app);
                        else unresolved.add(app);
                    }
                    final UpdateActivity host = (UpdateActivity) this.third;
                    // host is read from third, separately from act in first; searching needs its
                    // webSearch set and the activity not destroyed.
                    final boolean canScrape = host.webSearch != null && !host.destroyed;
                    final AtomicBoolean accessBlocked = new AtomicBoolean(false);
                    // 最多挑 4 个未匹配、未被排除的应用去搜仓库
                    ArrayList<InstalledAppInfo> scanList = new ArrayList<InstalledAppInfo>();
                    for (int ii = 0; ii < unresolved.size(); ii++) {
                        // At most 4 apps are searched per run; excluded packages are skipped
                        // without using a slot.
                        if (scanList.size() >= 4) break;
                        if (!StoreFilter.isExcludedPackage(act, unresolved.get(ii).packageName))
                            scanList.add(unresolved.get(ii));
                    }
                    int notFoundCount = scanList.size();
                    final CheckOwner checkCallback = (CheckOwner) this.fourth;
                    if (notFoundCount > 0 && canScrape) {
                        // scanList holds at most 4 apps, so the pool never reaches its cap of 6
                        // threads.
                        int poolSize = Math.min(notFoundCount, 6);
                        ExecutorService presolvePool = Executors.newFixedThreadPool(poolSize);
                        ArrayList<Future> scrapeTasks = new ArrayList<Future>();
                        AtomicInteger resolveCount = new AtomicInteger(0);
                        for (int ii = 0; ii < notFoundCount; ii++) {
                            final InstalledAppInfo app = scanList.get(ii);
                            UiUtils.post(new UiTask(checkCallback, ii, notFoundCount, app.label, 2));
                            // Submits the app.update2 UpdateCheckTask class, not this one; every
                            // task shares accessBlocked and resolveCount.
                            scrapeTasks.add(presolvePool.submit(
                                new app.update2.UpdateCheckTask(
                                    app, ii, host, canScrape,
                                    accessBlocked, resolveCount, checkCallback, notFoundCount)));
                        }
                        // shutdown() lets submitted tasks finish; the wait is capped at 15 s, and
                        // an interrupt is re-asserted on this thread rather than swallowed.
                        presolvePool.shutdown();
                        try {
                            presolvePool.awaitTermination(15000, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                        }
                        // Allows 2 s more for collecting results; unfinished tasks are cancelled
                        // first, so their get() throws and they are skipped.
                        long deadline = System.currentTimeMillis() + 2000;
                        for (Future f : scrapeTasks)
                            if (!f.isDone()) f.cancel(true);
                        for (Future f : scrapeTasks) {
                            TaskResult r;
                            try {
                                long remain = deadline - System.currentTimeMillis();
                                // Once the 2 s have passed, the remaining futures are not read at
                                // all.
                                r = remain > 0 ? (TaskResult) f.get(remain, TimeUnit.MILLISECONDS) : null;
                                if (r == null) continue;
                            } catch (Throwable ignored) {
                                continue;
                            }
                            if (r.result == null) continue;
                            // Only successful results with status 2 are added; saveBinding
                            // persists them, and a save failure still keeps the match for this
                            // run.
                            if (r.result.isSuccessful() && r.result.status == 2) {
                                byResolved.put(r.result.name, r.source);
                                try { UpdateUtils.saveBinding(act, r.source.packageName, r.result.name); } catch (Throwable ignored) {}
                            }
                        }
                    }
                    // 补上索引里有但还没匹配到的仓库
                    for (String idxRepo : UpdateUtils.getRepoIndex()) {
                        if (!byResolved.containsKey(idxRepo)) {
                            byResolved.put(idxRepo, null);
                        }
                    }
                    int queriedRepos = 0;
                    // 已安装但没有适合本机的安装包的应用数
                    int noApkCount = 0;
                    outer:
                    for (Map.Entry<String, InstalledAppInfo> entry : byResolved.entrySet()) {
                        // Reaching the quota sets the rate-limit message and stops the loop; with
                        // quota 0, the first entry triggers it, and an empty map sets no message.
                        if (queriedRepos >= scanQuota) {
                            msg = "更新源这一小时的查询额度用完了"
                                + UpdateUtils.retryHint(rate.time) + "匹配到的应用已经记下来了，下次会自动接着查。";
                            break outer;
                        }
                        queriedRepos++;
                        // Progress counts the repositories queried so far against the total size
                        // of the map.
                        UiUtils.post(new ProgressRunnable(checkCallback, queriedRepos, byResolved.size(), 1));
                        try {
                            String repo = entry.getKey();
                            ReleaseInfo rel;
                            if (useScraper) {
                                rel = UpdateUtils.fetchReleaseInfo(repo);
                            } else {
                                rel = ReleaseScraper.findDownloadRelease(repo);
                            }
                            // A repository with no release is skipped without a message.
                            if (rel == null) {
                                continue;
                            }
                            InstalledAppInfo app = entry.getValue();
                            int wantKind = -1;
                            // With the app installed, the ABI comes from its APK; otherwise, or
                            // when detection gives -1, it is 0 for a 64-bit app and 1 for
                            // everything else, including uninstalled repositories.
                            if (app != null) wantKind = UpdateUtils.detectApkAbiKind(act, app.sourceDir);
                            if (wantKind == -1) {
                                boolean appIs64Bit = app != null && app.is64Bit;
                                wantKind = appIs64Bit ? 0 : 1;
                            }
                            ReleaseInfo apk = UpdateUtils.pickApkForAbiIndex(rel, wantKind);
                            if (apk == null) {
                                // 没有适合本机架构的安装包
                                if (app != null) {
                                    noApkCount++;
                                }
                                continue;
                            }
                            // The tag name is preferred when it is non-empty; otherwise the
                            // release name is used.
                            String newTag = rel.tagName != null && rel.tagName.length() > 0
                                ? rel.tagName : rel.name;
                            String latest = UpdateUtils.extractVersion(newTag);
                            // 已安装：比较版本号；未安装：任意版本都要
                            if (app != null) {
                                // An installed app needs a parsable version strictly newer than
                                // its own; an uninstalled repository is always offered, falling
                                // back to the raw tag when no version can be extracted.
                                if (latest == null || !UpdateUtils.isVersionNewer(latest, app.versionName)) continue;
                            }
                            if (latest == null) latest = newTag;
                            // 忽略规则：已装按包名，未装按仓库匹配
                            String ignKey = app != null ? app.packageName : "repo:" + entry.getKey();
                            if (UpdateUtils.isUpdateIgnored(ignKey, latest)) continue;
                            UpdateItem update = new UpdateItem();
                            update.packageName = (app != null ? app.packageName : null);
                            update.matchedRepo = entry.getKey();
                            update.title = (app != null ? app.label : entry.getKey());
                            // An installed app with an empty versionName also shows as not
                            // installed.
                            update.installedVersion = (app != null && app.versionName.length() > 0 ? app.versionName : "未安装");
                            update.latestVersion = latest;
                            update.abiKind = wantKind;
                            update.size = apk.size;
                            update.publishTime = rel.publishedAt;
                            update.releaseNotes = rel.body;
                            update.apk = apk;
                            items.add(update);
                        } catch (UpdateException e) {
                            // Each failing repository overwrites msg, so only the last reason
                            // survives, and the loop moves on to the next entry.
                            msg = e.reason + (e.retryable
                                ? UpdateUtils.retryHint(rate.time) : "");
                        }
                    }
                    // The no-package notice appears only when nothing was found and no other
                    // message is set.
                    if (items.isEmpty() && noApkCount > 0 && msg == null) {
                        msg = "有 " + noApkCount + " 个应用这版没出适合这台设备的安装包，等作者更新。";
                    }
                    if (accessBlocked.get() && items.isEmpty() && msg == null) {
                        msg = "没能连上搜索引擎（百度 / 必应 / 360），这一轮没搜到任何仓库。检查更新需要能访问网络。";
                    }
                    // If anything threw before this point, searchNote[0] stays null.
                    searchNote[0] = !canScrape ? "暂时没法联网搜索，只比对了已记录的版本" : null;
                    if (msg == null) NetUtils.saveLong("upd_last_check", System.currentTimeMillis());
                } catch (Throwable t) {
                    msg = "检查没能完成，"
                        + (t instanceof OutOfMemoryError
                            ? "这台电视内存不够，关掉一些应用再试一次" : "请检查一下网络后重试");
                }
                // 没有错误时写缓存
                if (msg == null) {
                    try {
                        CacheEntry snap = new CacheEntry();
                        snap.time = System.currentTimeMillis();
                        ((ArrayList) snap.payload).addAll(items);
                        UpdateUtils.saveUpdateSnapshot(act, snap);
                    } catch (Throwable ignored) {}
                }
                // The kind-4 result is posted in every outcome, even after a failure.
                UiUtils.post(new UpdateCheckTask(stateCallback, items, msg, searchNote));
                break;
            }
            default: {
                String searchNote = ((String[]) this.third)[0];
                androidx.constraintlayout.core.state.TargetCallback stateCallback = (androidx.constraintlayout.core.state.TargetCallback) this.first;
                ArrayList found = (ArrayList) this.second;
                String msg = (String) this.fourth;
                UpdateActivity act = (UpdateActivity) stateCallback.target;
                // For a destroyed activity, every UI update is skipped, including clearing the
                // checking flag.
                if (act.destroyed) break;
                act.checking = false;
                act.checkButton.setText("检查更新");
                if (act.progressBar != null) {
                    UiUtils.setShown(act.progressBar, true);
                    act.progressBar.setProgress(100);
                }
                // Replaces the whole list rather than appending to it.
                act.items.clear();
                act.items.addAll(found);
                act.cacheShown = true;
                act.adapter.notifyDataSetChanged();
                act.updateEmptyState();
                // An error with no items reads as a failure and an error with items as partial;
                // otherwise the search note, if present, is appended to the found or up-to-date
                // text.
                if (msg != null && act.items.isEmpty()) {
                    act.statusText.setText("检查失败：" + msg);
                } else if (msg != null) {
                    act.statusText.setText("部分仓库检查失败（" + msg + "），以下为已发现的更新");
                } else if (searchNote != null && searchNote.length() > 0) {
                    act.statusText.setText(act.items.isEmpty()
                        ? "已是最新，没有可更新的应用 · " + searchNote
                        : "发现 " + act.items.size() + " 个可更新 · " + searchNote);
                } else {
                    act.statusText.setText(act.items.isEmpty()
                        ? "已是最新，没有可更新的应用"
                        : "发现 " + act.items.size() + " 个可更新");
                }
                act.refreshCounts();
                act.refreshLastCheck();
                act.refreshUpdateAllButton();
                act.focusListOrCheckButton();
                break;
            }
        }
    }
}
