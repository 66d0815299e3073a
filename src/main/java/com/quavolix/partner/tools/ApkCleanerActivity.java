/*
 * Finds leftover installer packages, temporary files and empty folders, lists them with a checked
 * flag per item and hands a copy of the list to a background deletion thread. Scanning and
 * cleaning each run on their own named thread: startScan returns while either the scanning or the
 * cleaning flag is set, and cleanSelected returns while cleaning is set. Below Android Q, access
 * to the public download folder needs either the storage permission or a folder tree picked
 * through the system picker, and picked tree URIs are saved as one newline-separated preference
 * string. The pending flags record which action to resume once onRequestPermissionsResult or
 * onActivityResult receives the answer.
 */
package com.quavolix.partner.tools;

import app.common.ScreenHolder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.helper.widget.TargetTask;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.focus.FocusHelper;

import app.network.FormatUtils;
import app.network.NetUtils;

import com.quavolix.partner.R;

import java.util.ArrayList;

import app.apps.ApkCleanerAdapter;
import app.apps.ApkItem;
import app.apps.BackgroundTask;
import app.apps.CleanerClickListener;
import app.apps.CleanupScanner;

import app.transfer.FileStore;

import app.ui.callbacks.UiUtils;

public class ApkCleanerActivity extends AppCompatActivity {

    /**
     * Request codes matched in onActivityResult: one for the folder-tree picker and one for a
     * system delete confirmation.
     */
    private static final int REQ_TREE_GRANT = 5001,
                             REQ_CONFIRM_DELETE = 5002;

    public static final int DEFAULT_SORT_MODE = 0;

    public TextView summaryText;
    public TextView tipText;

    public TextView hintText;
    public ApkCleanerAdapter cleanerAdapter;
    public final ArrayList<ApkItem> entries = new ArrayList<>();
    /**
     * Each flag is set when its thread is started; startScan returns while either one is set, and
     * cleanSelected returns while cleaning is set.
     */
    public boolean
            scanning,
            cleaning;

    /**
     * This flag and pendingCleanAfterGrant record which action asked for the storage permission;
     * onRequestPermissionsResult reads and clears both.
     */
    public boolean pendingScanAfterGrant;

    public boolean pendingCleanAfterGrant;

    /**
     * Set when cleanSelected opens the folder picker, and cleared by onActivityResult after a
     * successful grant.
     */
    public boolean pendingTreeGrant;
    public TargetTask scanTask;
    public Button sortButton;

    /**
     * 1 means time, 2 file name and anything else size, as updateSortLabel shows; the value is
     * read from the cleanup_sort_mode preference.
     */
    public int sortMode = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_apk_cleaner);
        FocusHelper.setupFocusNavigation(this, true);

        summaryText = findViewById(R.id.text_summary);
        tipText = findViewById(R.id.text_tip);
        hintText = findViewById(R.id.text_empty_hint);

        RecyclerView rv = findViewById(R.id.list_apk);
        rv.setLayoutManager(new LinearLayoutManager(this));
        cleanerAdapter = new ApkCleanerAdapter(this);
        rv.setAdapter(cleanerAdapter);

        findViewById(R.id.btn_clean_selected).setOnClickListener(
                new CleanerClickListener(this, 0));
        findViewById(R.id.btn_select_all).setOnClickListener(
                new CleanerClickListener(this, 4));
        findViewById(R.id.btn_pick_downloads).setOnClickListener(
                new CleanerClickListener(this, 3));
        findViewById(R.id.btn_rescan).setOnClickListener(
                new CleanerClickListener(this, 2));
        sortButton = findViewById(R.id.btn_sort);
        sortButton.setOnClickListener(
                new CleanerClickListener(this, 1));

        sortMode = NetUtils.getPrefs()
                .getInt("cleanup_sort_mode", DEFAULT_SORT_MODE);
        // A stored value outside 0 to 2, for example 5, falls back to DEFAULT_SORT_MODE, which is
        // the size order.
        if (sortMode != 0
                && sortMode != 1
                && sortMode != 2) {
            sortMode = DEFAULT_SORT_MODE;
        }
        updateSortLabel();

        updateTipText();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a successful picker result that carries a URI; a cancelled picker falls
        // through to the delete-confirmation check, does not match it, and so does nothing.
        if (requestCode == REQ_TREE_GRANT
                    && resultCode == RESULT_OK
                    && data != null
                    && data.getData() != null) {
            android.net.Uri treeUri = data.getData();
            try {
                getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) {
                // 拿不到持久授权时忽略
            }
            if (treeUri != null) {
                ArrayList<android.net.Uri> trees =
                        CleanupScanner.loadSafTreeUris();
                // Duplicates are detected by comparing URI strings; a new tree is appended after
                // the saved ones, one per line, so saved A and B plus a new C store 'A\nB\nC'.
                boolean dup = false;
                for (android.net.Uri u : trees) {
                    if (u.toString().equals(treeUri.toString())) {
                        dup = true;
                        break;
                    }
                }
                if (!dup) {
                    StringBuilder sb = new StringBuilder();
                    for (android.net.Uri u : trees) {
                        sb.append(u.toString()).append('\n');
                    }
                    sb.append(treeUri.toString());
                    NetUtils.saveString("cleanup_saf_trees",
                            sb.toString());
                }
            }
            // The toast, the tip update and the rescan also run when the URI was already saved.
            UiUtils.showToast(this,
                    "记住了，以后每次都会扫这个文件夹");
            updateTipText();
            if (pendingTreeGrant) {
                pendingTreeGrant = false;
                scanTask = new TargetTask(this, 6);
            }
            // A rescan follows every grant, so items in the newly reachable folder appear.
            startScan();
            return;
        }
        // The list is rescanned whether or not the system confirmation was accepted; the toast
        // appears only on acceptance.
        if (requestCode == REQ_CONFIRM_DELETE) {
            if (resultCode == RESULT_OK) {
                UiUtils.showToast(this,
                        "系统确认的几项也删掉了");
            }
            startScan();
        }
    }

    public final void startScan() {
        if (scanning || cleaning) {
            return;
        }
        // Below Q without public-storage access, the permission is requested only once per
        // activity instance, and pendingScanAfterGrant lets the permission result restart the
        // scan.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && !FileStore.canUsePublicStorage(this)) {
            if (!storagePermissionAsked) {
                storagePermissionAsked = true;
                pendingScanAfterGrant = true;
                FileStore.requestStoragePermission(this);
                UiUtils.showToast(this,
                        "扫下载文件夹里的安装包需要「存储」权限，点「允许」后自动接着扫");
                return;
            }
            // 问过还没给, 本次就只扫能扫的, 不再打扰
        }
        // Set before the thread starts, so a second call returns at the guard above; this method
        // never resets it.
        scanning = true;
        summaryText.setText(R.string.cleaner_scanning);
        androidx.constraintlayout.core.state.TargetCallback onScanned =
                new androidx.constraintlayout.core.state.TargetCallback(this, 5);
        // The worker receives the application context rather than the activity, and the thread is
        // named cleanup-scan.
        Context context = getApplicationContext();
        new Thread(new androidx.constraintlayout.motion.widget.PayloadTask(9, context, onScanned), "cleanup-scan").start();
    }

    /**
     * A plain field that is not saved in instance state, so a recreated activity asks for the
     * permission again.
     */
    public boolean storagePermissionAsked;

    public final void refreshSummary() {
        // The counts per type cover every entry, while total and selected cover checked entries
        // only, so an item of another type adds to both but to no type count; two checked
        // installer packages of 1,048,576 bytes each give apkCount 2, selected 2 and a total of
        // 2,097,152 bytes for formatBytes.
        long total = 0;
        int selected = 0;
        int apkCount = 0;
        int tmpCount = 0;
        int emptyCount = 0;
        for (ApkItem item : entries) {
            // 1 安装包, 2 临时文件, 4 空文件夹
            if (item.type == 1) {
                apkCount++;
            } else if (item.type == 2) {
                tmpCount++;
            } else if (item.type == 4) {
                emptyCount++;
            }
            if (item.checked) {
                total += item.size;
                selected++;
            }
        }
        if (entries.isEmpty()) {
            summaryText.setText("没找到多余的安装包、临时文件和空文件夹");
            hintText.setText("挺干净的。想连下载文件夹一起扫，先点「选下载文件夹」。");
        } else {
            summaryText.setText("安装包 " + apkCount + " 个"
                        + " · 临时文件 " + tmpCount + " 个"
                        + " · 空文件夹 " + emptyCount + " 个\n"
                        + "已勾 " + selected + " 项，能腾出 "
                        + FormatUtils.formatBytes(total));
        }
        // The empty hint is shown only when there are no entries, and updateSortLabel re-evaluates
        // the sort button's visibility from the same list.
        UiUtils.setVisible(hintText, entries.isEmpty());
        updateSortLabel();
    }

    public final void updateTipText() {
        // The tip is the fixed description plus one status sentence: on Q and later it depends
        // only on the saved tree count, and below Q it depends first on the sdcard read-write
        // check, then on the saved trees or the storage permission.
        int savedTrees = CleanupScanner.loadSafTreeUris().size();
        StringBuilder tip = new StringBuilder();
        tip.append("只清三样：多余的安装包、没用的临时碎片文件、空文件夹。"
                                + "照片、视频、聊天记录、应用数据一概不动。\n"
                                + "顺序是「安装包 → 临时文件 → 空文件夹」，"
                                + "删完临时文件新变出来的空文件夹会再找一遍一起清。\n"
                                + "系统自带的安装包一个都不动，只清你自己下载的文件。\n");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tip.append(savedTrees == 0 ?
                                    "系统默认不让我们看「下载」文件夹，点下面「选下载文件夹」选一次就行。"
                                            :
                                    "已记住 " + savedTrees + " 个文件夹，以后每次自动扫。");
        } else {
            boolean sdcardOk = FileStore.hasSdcardRwGroup();
            if (!sdcardOk) {
                if (savedTrees == 0) {
                    tip.append("这台电视删下载文件夹里的文件，需要先点下面「选下载文件夹」授权一次（在弹出的列表里选「下载」）。授权后里面的安装包扫到就能一键删掉，以后不用再选。");
                } else {
                    tip.append("已记住 " + savedTrees + " 个文件夹，里面的安装包扫到就能一键删掉。");
                }
            } else if (FileStore.canUsePublicStorage(this)) {
                tip.append("存储权限已经给了，下载文件夹里的安装包扫到就能一键删掉。");
            } else {
                tip.append("还差一步：删下载文件夹里的安装包需要「存储」权限，扫描或删除时会问你要一次，点「允许」就行。");
            }
        }
        tipText.setText(tip.toString());
    }

    public final void updateSortLabel() {
        if (sortButton == null) {
            return;
        }
        String text;
        // Any sortMode other than 1 or 2 shows the size label, matching the default of 0, and the
        // button is hidden while the list is empty.
        if (sortMode == 1) {
            text = "排序：时间";
        } else if (sortMode == 2) {
            text = "排序：文件名";
        } else {
            text = "排序：大小";
        }
        sortButton.setText(text);
        UiUtils.setVisible(sortButton, !entries.isEmpty());
    }

    public final void cleanSelected() {
        if (cleaning) {
            UiUtils.showToast(this, "正在清理，请稍等");
            return;
        }
        // Nothing happens unless at least one entry is checked.
        boolean any = false;
        for (ApkItem it : entries) {
            if (it.checked) {
                any = true;
                break;
            }
        }
        if (!any) {
            UiUtils.showToast(this, "先勾选要清理的项目");
            return;
        }
        // 勾了公共下载目录里的项目时, 先确认有删除的权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Only the first checked item with locationType 3 is examined, because every branch
            // below leaves the loop: break continues to the clean and return aborts it.
            for (ApkItem it : entries) {
                if (it.checked && it.locationType == 3) {
                    if (!FileStore.hasSdcardRwGroup()) {
                        if (!CleanupScanner.loadSafTreeUris().isEmpty()) {
                            // 已记住的授权文件夹, 走 SAF 删
                            break;
                        }
                        // onActivityResult rescans after the grant and then runs this clean again.
                        pendingTreeGrant = true;
                        UiUtils.showLongToast(this,
                                "这台电视删公共目录文件，需要先授权一次文件夹：选「下载」文件夹，授权后自动接着删，以后不用再选");
                        android.content.Intent i =
                                new android.content.Intent(
                                        android.content.Intent.ACTION_OPEN_DOCUMENT_TREE);
                        i.addFlags(
                                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                        | android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        // If no activity handles the picker intent, a toast is shown instead, and
                        // the clean still stops at the return below.
                        try {
                            startActivityForResult(i, REQ_TREE_GRANT);
                        } catch (Exception e) {
                            UiUtils.showToast(this,
                                    "这台设备没有文件夹选择器，暂时只能清自己目录里的文件");
                        }
                    } else {
                        // With the sdcard group present, only the runtime permission can be
                        // missing: if it is already granted the clean proceeds, otherwise it is
                        // requested and onRequestPermissionsResult resumes the clean.
                        if (FileStore.canUsePublicStorage(this)) {
                            break;
                        }
                        pendingCleanAfterGrant = true;
                        FileStore.requestStoragePermission(this);
                        UiUtils.showToast(this,
                                "删下载文件夹里的安装包需要「存储」权限，点「允许」后自动接着删");
                    }
                    return;
                }
            }
        }
        // The four action buttons are disabled and dimmed while cleaning, but the sort button
        // stays active.
        cleaning = true;
        setButtonEnabled(R.id.btn_clean_selected, false);
        setButtonEnabled(R.id.btn_select_all, false);
        setButtonEnabled(R.id.btn_pick_downloads, false);
        setButtonEnabled(R.id.btn_rescan, false);
        summaryText.setText("正在清安装包…");
        Context appCtx = getApplicationContext();
        // The worker receives a copy, so later changes to entries on the UI thread do not alter
        // the list being processed.
        ArrayList<ApkItem> snapshot = new ArrayList<>(entries);
        new Thread(
                        new BackgroundTask(new ScreenHolder(this, 8), snapshot, appCtx, 0),
                        "cleanup-del")
                .start();
    }

    public final void setButtonEnabled(int viewId, boolean enabled) {
        // A missing view is skipped, and alpha 0.5 makes the disabled state visible on top of
        // setEnabled.
        View v = findViewById(viewId);
        if (v != null) {
            v.setEnabled(enabled);
            v.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored.
        if (requestCode != 4702) {
            return;
        }
        // An empty grantResults array counts as denied.
        boolean granted = grantResults.length > 0
                                  && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        boolean afterScan = pendingScanAfterGrant;
        boolean afterClean = pendingCleanAfterGrant;
        // Both pending flags are cleared before any action, so one result resumes at most one
        // request.
        pendingScanAfterGrant = false;
        pendingCleanAfterGrant = false;
        updateTipText();
        if (!granted) {
            UiUtils.showLongToast(this,
                    "没有「存储」权限，下载文件夹里的安装包扫不到也删不掉。真想删的话，去系统设置给这个应用「存储」权限，回来再点一次");
            // A denied scan still runs, now without asking again, because startScan set
            // storagePermissionAsked when it made this request.
            if (afterScan) {
                startScan();
            }
            return;
        }
        UiUtils.showToast(this,
                "存储权限已经给了" + (afterClean ? "，接着删" : "，接着扫"));
        // When both were pending, only the clean runs; no scan is started here after it.
        if (afterClean) {
            cleanSelected();
        } else if (afterScan) {
            startScan();
        }
    }
}
