/*
 * One listener class serves several screens: the kind fixed at construction picks a case in
 * onClick, and the case casts owner to the class it expects. The long-running cases share a shape.
 * They check a busy flag, set it, reset counters and status text on the UI thread, then start a
 * named background thread that does the work. The repo case instead opens a text dialog and
 * handles the user's answer in a callback.
 */
package com.google.android.material.datepicker;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.quavolix.partner.tools.AppManagerActivity;
import com.quavolix.partner.tools.NetDiagActivity;
import com.quavolix.partner.update.RecAppsActivity;
import com.quavolix.partner.update.RepoActivity;

import java.util.LinkedHashSet;

import app.common.ScreenHolder;
import app.transfer.TextInputDialogs;
import app.transfer.MessageCallback;
import app.ui.callbacks.UiUtils;
import app.update2.DownloadStateBoard;
import app.update2.RecAppsTask;
import app.update2.UpdateUtils;

/**
 * Button clicks picked by kind, with their owner: 2 rescan apps, 3 run the network check, 4 close
 * a dialog, 5 close the scan console, 6 download and install all recommended apps, 7 add a repo.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final Object owner;
    /**
     * Fixed at construction, so a given listener instance always performs the same action; kinds
     * not handled below fall through and do nothing.
     */
    public final int kind;

    public ButtonClickListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 2:
                ((AppManagerActivity) owner).startScan();
                return;
            case 3: {
                NetDiagActivity act = (NetDiagActivity) owner;
                // One run at a time; DiagUpdateRunnable clears started when the run ends.
                if (act.started) return;
                act.started = true;
                act.statusText.setText("正在诊断…");
                act.countText.setText("");
                // The context and listener are set before buildChecklist, so the checklist and
                // every later progress report have both.
                act.diagnostics.context = act.getApplicationContext();
                act.diagnostics.listener = new ScreenHolder(act, 3);
                act.diagnostics.buildChecklist();
                // Refreshes the list so the new checklist shows before the background run starts
                // changing it.
                act.adapter.notifyDataSetChanged();
                // The diagnostics then run off the UI thread on a thread named "net-diag".
                new Thread(new androidx.constraintlayout.helper.widget.TargetTask(act.diagnostics, 7), "net-diag").start();
                return;
            }
            case 4:
                ((Dialog) owner).dismiss();
                return;
            case 5:
                ((Activity) owner).finish();
                return;
            case 6: {
                // 一键安装全部：finishInstall 结束时把 busy / enabled 复位
                DownloadStateBoard board = (DownloadStateBoard) owner;
                RecAppsActivity act = board.activity;
                // Either guard blocks a second run: busy covers a run already going, and enabled
                // covers the disabled button state.
                if (act.busy || !board.enabled) return;
                act.busy = true;
                board.enabled = false;
                // The flag is written first, then applyEnabled shows the disabled state.
                board.applyEnabled();
                // Counters start from zero on every run, so totals from an earlier run are not
                // carried over.
                act.installIndex = 0;
                act.installedCount = 0;
                act.failCount = 0;
                act.skippedCount = 0;
                act.statusText.setText("正在下载推荐的应用…");
                act.updateProgressBar(0);
                // RecAppsTask kind 5 does the downloads on the "rec-apps-all" thread.
                new Thread(new RecAppsTask(act, 5), "rec-apps-all").start();
                return;
            }
            case 7: {
                final RepoActivity act = (RepoActivity) owner;
                TextInputDialogs.showTextInput(act, "订阅仓库", "填 GitHub 仓库，比如 owner/repo",
                        new MessageCallback() {
                            @Override
                            public void report(String text) {
                                String repo = text.trim();
                                if (repo.startsWith("https://github.com/")) repo = repo.substring(19);
                                // Only one trailing slash is removed, and it goes before the
                                // ".git" check so "bar.git/" still loses its suffix.
                                if (repo.endsWith("/")) repo = repo.substring(0, repo.length() - 1);
                                if (repo.endsWith(".git")) repo = repo.substring(0, repo.length() - 4);
                                int slash = repo.indexOf('/');
                                // Rejects input with no slash (index -1), a leading slash
                                // ("/bar"), a trailing one ("foo/"), or a second one ("a/b/c").
                                if (slash <= 0 || slash == repo.length() - 1 || repo.indexOf('/', slash + 1) >= 0) {
                                    UiUtils.showToast(act, "格式不对，要写成 owner/repo");
                                    return;
                                }
                                // A LinkedHashSet keeps the saved order and drops a repo already
                                // subscribed, but the index is still saved and the toast still
                                // shown.
                                LinkedHashSet<String> repos = new LinkedHashSet<>(UpdateUtils.getRepoIndex());
                                repos.add(repo);
                                UpdateUtils.saveRepoIndex(repos);
                                // Reloads the list only while the screen is active; otherwise the
                                // new entry appears on the next load.
                                if (act.active) act.loadRepos();
                                UiUtils.showToast(act, "已订阅 " + repo);
                            }
                        });
                return;
            }
        }
    }
}
