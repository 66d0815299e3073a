/*
 * Shows a grouped list of recommended apps, downloads one on a background thread when its row is
 * clicked, checks the finished package and hands it to the system installer, and can also install
 * a queue of packages one after another. renderRows builds one row per adapter item and stores a
 * holder for each row in the adapter, and row clicks go to the adapter through listeners.
 * onDownloaded takes a finished file and either installs it, looks once for a compatible build, or
 * marks the row failed. The batch install walks packages by installIndex: installNext starts one
 * installer, onActivityResult advances and calls installNext again, and finishInstall reports
 * installedCount and failCount.
 */
package com.quavolix.partner.update;

import common.InstallFeedback;

import app.focus.FocusHelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.quavolix.partner.R;

import app.network.FormatUtils;
import app.network.NetUtils;
import app.transfer.ItemClickListener;
import app.transfer.WorkRunnable;
import app.ui.callbacks.MainThreadTask;
import app.ui.callbacks.UiUtils;
import app.update2.ApkCheckResult;
import app.update2.AppInfo;
import app.update2.CompatInstallTask;
import app.update2.DownloadStateBoard;
import app.update2.FocusElevationListener;
import app.update2.RecAppsTask;
import app.update2.UiTask;
import app.update2.UpdateUtils;

import com.google.android.material.datepicker.ButtonClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class RecAppsActivity extends AppCompatActivity {

    public static final int NO_REQUEST_CODE = 0;

    public TextView statusText;
    public ProgressBar progressBar;
    public ViewGroup container;

    /**
     * Queue for the batch install, read at position installIndex; each read is done while holding
     * a lock on this list.
     */
    public final ArrayList<AppInfo> packages = new ArrayList<>();
    public final HashSet compatTried = new HashSet();
    public DownloadStateBoard adapter;
    /**
     * Main-thread handler; onDestroy removes every callback and message still pending on it.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public boolean busy;
    /**
     * Set in onDestroy; installNext returns at once while it is true.
     */
    public boolean destroyed;
    /**
     * Row position of the last package passed to onDownloaded; -1 until the first one arrives.
     */
    public int installingPosition = -1;
    /**
     * Index into packages of the next package to install; it moves forward on each success, skip
     * or failure.
     */
    public int installIndex;
    public int installedCount;
    public int failCount;
    public int skippedCount;
    /**
     * Set when installNext sends the user to the unknown-sources settings; onResume clears it and
     * continues the batch.
     */
    public boolean waitingInstallPermission;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_rec_apps);

        statusText = findViewById(R.id.statusText);
        progressBar = findViewById(R.id.progressBar);
        container = findViewById(R.id.appsContainer);

        // The adapter has to exist before renderRows, which fills in its header fields and its
        // per-row holders.
        adapter = new DownloadStateBoard(UpdateUtils.buildAppList(), this);
        renderRows();

        statusText.setText("点哪一行就下哪一个 · 下好的包会留在电视上，再点一次直接装");
        FocusHelper.setupFocusNavigation(this, true);
        // Queued on the container's message queue instead of running inside onCreate.
        container.post(new RecAppsTask(this, 2));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Only a resume after the settings screen opened by installNext matters; any other resume
        // returns here.
        if (!waitingInstallPermission) return;
        waitingInstallPermission = false;
        // From API 26 the app needs permission to install unknown apps; if the user came back
        // without granting it, the batch stops with a hint.
        if (Build.VERSION.SDK_INT >= 26
                && !getPackageManager().canRequestPackageInstalls()) {
            finishInstall("你没允许「易用TV助手」安装应用，后面的没装。先到设置里允许，再点一次「一键安装全部」");
            return;
        }
        // Permission is now granted, so the package at the unchanged installIndex is tried again.
        installNext();
    }

    @Override
    public final void onDestroy() {
        // Set before teardown so a pending installNext stops instead of starting another
        // installer.
        destroyed = true;
        super.onDestroy();
        uiHandler.removeCallbacksAndMessages(null);
    }

    public final void startDownload(final int position, final File apk, final AppInfo item) {
        adapter.setProgress(position, 0);
        statusText.setText("正在下载 " + item.name + " v" + item.version + "…");
        File dir = apk.getParentFile();
        // The parent folder is created first so the download thread can write the file straight
        // away.
        if (dir != null && !dir.exists()) dir.mkdirs();
        new Thread(new WorkRunnable(this, item, apk, position, 4), "rec-apps-download").start();
    }

    public final void onDownloaded(int position, File apk, AppInfo item) {
        installingPosition = position;
        // A missing file marks the row failed and asks for a new download without running the
        // check.
        if (!apk.exists()) {
            adapter.markFailed(position);
            UiUtils.toast(this, "安装包不存在，请重新下载");
            return;
        }
        ApkCheckResult verify = UpdateUtils.verifyApk(this, null, apk);
        if (!verify.ok) {
            String name = item.name;
            int needSdk = verify.minSdk;
            // The check reported a required SDK above this device's. A compatible build is
            // searched for only once per id. `compatTried` makes a second failure for the same
            // id fall through to `markFailed` instead of repeating the search.
            if (needSdk > 0 && needSdk > Build.VERSION.SDK_INT && item.detail != null && !compatTried.contains(item.id)) {
                compatTried.add(item.id);
                apk.delete();
                String reason = verify.message;
                statusText.setText(name + "：" + reason + " · 正在找适配这台电视的兼容版");
                adapter.setProgress(position, 0);
                new Thread(new CompatInstallTask(this, item, position, reason), "rec-apps-compat").start();
                return;
            }
            // The rejected file is deleted, so a later renderRows will not count it as ready to
            // install.
            apk.delete();
            adapter.markFailed(position);
            String reason = verify.message;
            // A check with no message still gets a readable reason for both the status line and
            // the toast.
            if (reason == null || reason.length() == 0) reason = "这个安装包没通过检查，请重新下载";
            statusText.setText(name + "：" + reason);
            UiUtils.toast(this, reason);
            return;
        }
        // Only a package that passed the check reaches the system installer.
        NetUtils.installFromFile(this, apk, new InstallFeedback(this, 11));
    }

    private void renderRows() {
        // Rows are rebuilt from scratch, so calling this again does not duplicate them.
        container.removeAllViews();
        final Context context = container.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Header row at the top of the list
        adapter.headerRow = inflater.inflate(R.layout.item_rec_apps_header, container, false);
        adapter.headerRow.setOnFocusChangeListener(new FocusElevationListener());
        GradientDrawable headerBg = new GradientDrawable();
        headerBg.setShape(GradientDrawable.RECTANGLE);
        headerBg.setCornerRadius(UiUtils.dp(context, 14));
        headerBg.setColor(0xFFF9A825);
        adapter.headerRow.findViewById(R.id.headerBadge).setBackground(headerBg);
        adapter.headerText = adapter.headerRow.findViewById(R.id.headerText);
        adapter.headerRow.setOnClickListener(new ButtonClickListener(adapter, 6));
        adapter.applyEnabled();
        container.addView(adapter.headerRow);
        List<AppInfo> items = adapter.items;
        AppInfo app;
        String lastGroup = null;
        int index = 0;
        // The row index equals the item index, so adapter.holders and each click listener line up
        // with adapter.items; group headers go into the container but are not counted.
        while (index < items.size()) {
            app = items.get(index);
            // Ids not in the switch fall into the default group. A header is added whenever the
            // group differs from the previous row's, so items tvdetox, an unlisted id, then fluffy
            // produce three headers: 工具, 影视 and 工具 again.
            String group = "影视";
            if (app != null && app.id != null) {
                switch (app.id) {
                    case "fluffy":
                    case "tvdetox":
                    case "clashmeta":
                    case "cleanyourtv":
                        group = "工具";
                        break;
                    case "myhotpot":
                    case "bv":
                    case "mydv":
                    case "mytvshell":
                    case "mymusic":
                        group = "优质推荐";
                        break;
                    default:
                        break;
                }
            }
            if (!group.equals(lastGroup)) {
                lastGroup = group;
                TextView header = new TextView(context);
                header.setText(group);
                header.setTextSize(13f);
                header.setTextColor(0xFF9AA0AA);
                header.setFocusable(false);
                header.setFocusableInTouchMode(false);
                header.setPadding(UiUtils.dp(context, 6), UiUtils.dp(context, 14), 0, UiUtils.dp(context, 4));
                container.addView(header);
            }
            View row = inflater.inflate(R.layout.item_rec_app, container, false);
            row.setOnFocusChangeListener(new FocusElevationListener());
            TextView iconInitial = row.findViewById(R.id.iconInitial);
            ImageView iconImage = row.findViewById(R.id.iconImage);
            // Looks up a drawable named after the id; getIdentifier returns 0 when none exists,
            // which selects the letter badge on a colored rounded background instead.
            int iconId = context.getResources().getIdentifier("ic_rec_" + app.id, "drawable", context.getPackageName());
            if (iconId != 0) {
                iconImage.setImageResource(iconId);
                iconImage.setVisibility(View.VISIBLE);
                iconInitial.setVisibility(View.GONE);
            } else {
                iconInitial.setText(app.shortLabel);
                GradientDrawable bg = new GradientDrawable();
                bg.setShape(GradientDrawable.RECTANGLE);
                float radius = UiUtils.dp(context, 14);
                bg.setCornerRadius(radius);
                bg.setColor(app.color);
                iconInitial.setBackground(bg);
            }
            ((TextView) row.findViewById(R.id.appName)).setText(app.name);
            String note = app.note;
            TextView authorText = row.findViewById(R.id.appAuthor);
            StringBuilder authorBuilder = new StringBuilder();
            // Joins the phone marker and the note with a separator, so phone true with note "x"
            // gives "手机 · x"; with neither, the view is hidden.
            if (app.phone) authorBuilder.append("手机");
            if (note != null && note.length() > 0) {
                if (authorBuilder.length() > 0) authorBuilder.append(" · ");
                authorBuilder.append(note);
            }
            String authorLine = authorBuilder.toString();
            UiUtils.setVisible(authorText, authorLine.length() > 0);
            if (authorLine.length() > 0) authorText.setText(authorLine);
            TextView meta = row.findViewById(R.id.appMeta);
            String detail = app.detail;
            meta.setText("v" + app.version + " · " + FormatUtils.formatBytes(app.size) + (detail != null ? " · " + detail : ""));
            TextView summary = row.findViewById(R.id.appSummary);
            String summaryText = app.summary;
            summary.setText(summaryText);
            TextView action = row.findViewById(R.id.actionText);
            boolean phone = app.phone;
            boolean ready = false;
            String actionLabel;
            // A package counts as ready only when its file exists and is non-empty; any error
            // while locating the file leaves the label at 下载.
            try {
                File apk = UpdateUtils.getApkFile(context, app);
                if (apk.exists() && apk.length() > 0L) ready = true;
            } catch (Throwable ignored) {
            }
            if (!ready) actionLabel = "下载";
            else if (phone) actionLabel = "推送到手机";
            else actionLabel = "安装";
            action.setText(actionLabel);
            action.setAlpha(1f);
            InstallFeedback ref = new InstallFeedback(12);
            ref.view = action;
            adapter.holders[index] = ref;
            row.setOnClickListener(new ItemClickListener(index, 2, adapter, app));
            container.addView(row);
            index++;
        }
    }

    /**
     * Clamps to 0..100, so 130 shows as 100 and -5 as 0, and makes the bar visible on first use.
     */
    public final void updateProgressBar(int percent) {
        if (progressBar == null) return;
        if (progressBar.getVisibility() != View.VISIBLE) progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(Math.max(0, Math.min(100, percent)));
    }

    public final void installNext() {
        // Stops the chain once the activity has been destroyed.
        if (destroyed) return;
        // Reaching the end of the queue, including an empty queue, ends the batch.
        if (installIndex >= packages.size()) {
            finishInstall(null);
            return;
        }
        AppInfo item;
        File apk;
        synchronized (packages) {
            item = packages.get(installIndex);
            apk = UpdateUtils.getApkFile(this, item);
        }
        // A package that was never downloaded is skipped without counting as a failure, and the
        // next one is tried at once.
        if (!apk.exists()) {
            installIndex++;
            installNext();
            return;
        }
        ApkCheckResult check = UpdateUtils.verifyApk(this, null, apk);
        // A file that fails the check is deleted, counted as failed and reported on the main
        // thread, and then the chain moves on.
        if (!check.ok) {
            apk.delete();
            failCount++;
            installIndex++;
            UiUtils.runOnMain(new MainThreadTask(3, this, item));
            installNext();
            return;
        }
        // Without install permission the chain pauses here with installIndex unchanged, and
        // onResume picks it up again.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            waitingInstallPermission = true;
            UiUtils.showHint(this, "需要先在系统设置里允许「易用TV助手」安装应用，允许后会自动继续");
            statusText.setText("等待你允许「易用TV助手」安装应用…");
            NetUtils.openUnknownSourcesSettings(this);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri apkUri = NetUtils.getApkUri(this, apk);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The result comes back to onActivityResult under request code 7001, which advances
            // the queue.
            startActivityForResult(intent, 7001);
        } catch (Exception ignore) {
            failCount++;
            installIndex++;
            UiUtils.runOnMain(new RecAppsTask(this, 3));
            installNext();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 7001) return;
        // Each return from the installer with this request code is counted as installed and
        // advances to the next package.
        installedCount++;
        installIndex++;
        // The batch fills the upper half of the bar: 50 + 50 * installIndex / size, with integer
        // division, so 1 of 3 gives 66 and 3 of 3 gives 100. Math.max keeps an empty queue from
        // dividing by zero.
        updateProgressBar(50 + 50 * installIndex / Math.max(1, packages.size()));
        if (installIndex < packages.size()) {
            installNext();
            return;
        }
        finishInstall(null);
    }

    public final void finishInstall(String hint) {
        // Unlocks the list for new clicks before the totals are shown.
        busy = false;
        adapter.enabled = true;
        adapter.applyEnabled();
        int ok = installedCount;
        int failed = failCount;
        // The two counts are copied into the task, which runs on the main thread together with the
        // optional hint.
        UiUtils.runOnMain(new UiTask(this, ok, failed, hint, 0));
    }
}
