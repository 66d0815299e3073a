/*
 * Reports a bulk package job on the main thread: it refreshes the optimize page's item views,
 * button labels and status, then shows one toast with the counts.
 */
package app.ui.action;

import com.quavolix.partner.optimize.OptimizeActivity;

import app.ui.callbacks.UiUtils;

public final class ResultReporter implements Runnable {
    public final OptimizeActivity activity;
    public final int successCount;
    public final int failCount;
    public final int mode;
    /**
     * This takes failCount before successCount, unlike the field order, so callers must pass them
     * in this order.
     */
    public ResultReporter(OptimizeActivity activity, int failCount, int successCount,int mode) {this.mode=mode; this.activity = activity; this.successCount = successCount;this.failCount = failCount;}
    @Override public final void run() {
        int successCount=this.successCount,failCount=this.failCount;
        switch (mode){
            case 0:
                // Only the mode 0 path clears the selection before refreshing.
                activity.selectedPackages.clear();
                activity.refreshItemViews();
                activity.updateButtonLabels();
                activity.refreshStatusAsync(false);
                // With no failures, a short toast gives the success count. Any failure switches to
                // a long toast with both counts, for example 3 succeeded and 1 failed.
                if (failCount == 0) UiUtils.showToast(activity, "已禁用 " + successCount + " 项");
                else UiUtils.showLongToast(activity, "成功 " + successCount + " 项，失败 " + failCount + " 项（可能该包未安装或 adbd 不可达）");
                return;
            default:

                OptimizeActivity restorePage = activity;
                restorePage.refreshItemViews();
                restorePage.updateButtonLabels();
                restorePage.refreshStatusAsync(false);
                if (failCount == 0) UiUtils.showToast(restorePage, "已还原 " + successCount + " 项");
                else UiUtils.showLongToast(restorePage, "成功 " + successCount + " 项，失败 " + failCount + " 项（可能 adbd 不可达）");
                return;
        }
    }
}
