/*
 * Two arrays are sized from items at construction and share its indexes: holders keeps each bound
 * row's action TextView, and downloading keeps its busy flag. setProgress, markFailed and
 * refreshItem set the flag first, then change the text only when a holder exists for that row.
 * Calls for unbound or out-of-range rows therefore change nothing visible. enabled controls how
 * the header looks through applyEnabled.
 */
package app.update2;

import android.view.View;
import android.widget.TextView;

import com.quavolix.partner.update.RecAppsActivity;

import java.io.File;
import java.util.List;

import common.InstallFeedback;

/**
 * State of the recommended-apps rows: each row's action text (holders), which rows are
 * downloading, and the「一键安装全部」header.
 */
public final class DownloadStateBoard {
    public final List<AppInfo> items;
    public final RecAppsActivity activity;
    public final InstallFeedback[] holders;
    public final boolean[] downloading;
    public View headerRow;
    public TextView headerText;
    public boolean enabled = true;

    public DownloadStateBoard(List<AppInfo> items, RecAppsActivity activity) {
        this.items = items;
        this.activity = activity;
        this.holders = new InstallFeedback[items.size()];
        this.downloading = new boolean[items.size()];
    }

    public final void applyEnabled() {
        // The header is dimmed to half alpha and relabelled while enabled is false; null header
        // views are skipped.
        if (headerRow != null) headerRow.setAlpha(enabled ? 1f : 0.5f);
        if (headerText != null) headerText.setText(enabled ? "一键安装全部" : "正在一键安装…");
    }

    private TextView view(int position) {
        // Null for any position outside the arrays or for a row whose holder has not been bound.
        if (position < 0 || position >= holders.length || holders[position] == null) return null;
        return holders[position].view;
    }

    public final void setProgress(int position, int percent) {
        if (position >= 0 && position < downloading.length) downloading[position] = true;
        TextView v = view(position);
        if (v == null) return;
        // Shown as a plain percentage, such as 42%, at alpha 0.6 until markFailed or refreshItem
        // restores it to 1.
        v.setText(percent + "%");
        v.setAlpha(0.6f);
    }

    public final void updateProgress(int position, int percent) {
        setProgress(position, percent);
    }

    public final void markFailed(int position) {
        if (position >= 0 && position < downloading.length) downloading[position] = false;
        TextView v = view(position);
        if (v == null) return;
        v.setText("重试");
        v.setAlpha(1f);
    }

    /** The row's action again: 下载 until its file is there, then 安装 (推送到手机 for phone apps). */
    public final void refreshItem(int position) {
        if (position >= 0 && position < downloading.length) downloading[position] = false;
        TextView v = view(position);
        if (v == null) return;
        AppInfo app = items.get(position);
        File apk = UpdateUtils.getApkFile(activity, app);
        // A file counts as downloaded only when it exists and is not empty.
        boolean ready = apk.exists() && apk.length() > 0;
        v.setText(!ready ? "下载" : app.phone ? "推送到手机" : "安装");
        v.setAlpha(1f);
    }
}
