package app.update2;

import androidx.core.content.ContextCompat;

import com.quavolix.partner.R;
import com.quavolix.partner.update.RepoActivity;


import app.ui.callbacks.UiUtils;

/** 后台查一个仓库最新版本，查完回主线程更新对应行的副标题。mode=0「后台查询」、mode=1「主线程写回状态」。 */
public final class RepoVersionTask implements Runnable {
    public final String url;
    public final RepoAdapter adapter;
    public final int mode;
    public final int bindCount;
    public final RepoViewHolder holder;

    public RepoVersionTask(RepoAdapter adapter, String url, int bindCount, RepoViewHolder holder) {
        this.mode = 0;
        this.adapter = adapter;
        this.url = url;
        this.bindCount = bindCount;
        this.holder = holder;
    }

    /**
     * The argument order selects mode 1. Here url carries the status text to show, not a repo url.
     */
    public RepoVersionTask(RepoAdapter adapter, int bindCount, RepoViewHolder holder, String url) {
        this.mode = 1;
        this.adapter = adapter;
        this.bindCount = bindCount;
        this.holder = holder;
        this.url = url;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // If the lookup throws, this text is what gets shown.
                String text = "检查失败";
                try {
                    ReleaseInfo release = ReleaseScraper.findDownloadRelease(url);
                    if (release == null) {
                        text = "查不到（中转站可能不通）";
                    } else {
                        ReleaseInfo pick = UpdateUtils.pickApkForAbi(release);
                        // Prefer the tag when it is non-empty, otherwise use the release name.
                        String show = release.tagName != null && release.tagName.length() > 0
                                ? release.tagName : release.name;
                        text = "最新 " + show + (pick != null ? " · 可安装" : " · 无适配安装包");
                    }
                } catch (Throwable ignored) {}
                // bindCount is a bind counter, not an adapter position. A mismatch means the
                // holder was rebound, so this result is dropped.
                if (adapter.activity.active && bindCount == holder.bindCount) {
                    UiUtils.runOnMain(new RepoVersionTask(adapter, bindCount, holder, text));
                }
                break;
            }
            default: {
                RepoActivity activity = adapter.activity;
                // Checked again on the main thread, because the holder may have been rebound while
                // the post was queued.
                if (activity.active && bindCount == holder.bindCount) {
                    holder.statusView.setText(url);
                    // The colour depends on the text containing 可安装, so keep it in step with the
                    // wording built in mode 0.
                    boolean canInstall = url.contains("可安装");
                    int color = ContextCompat.getColor(activity, canInstall ? R.color.success : R.color.text_muted);
                    holder.statusView.setTextColor(color);
                }
                break;
            }
        }
    }
}
