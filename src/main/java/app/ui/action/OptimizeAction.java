/*
 * Routes a click on the optimize page either to a background pass over the stored disabled
 * packages or to a fresh status check.
 */
package app.ui.action;

import com.quavolix.partner.optimize.OptimizeActivity;

import app.ui.callbacks.ActionCallback;
import app.ui.callbacks.UiUtils;

/**
 * OptimizeActivity 的点击 action。mode 选分支：
 *  0：后台还原全部已禁用的包
 *  其他：重新检测
 */
public final class OptimizeAction implements ActionCallback {
    public final OptimizeActivity activity;
    public final int mode;
    public OptimizeAction(OptimizeActivity activity,int mode) {this.mode=mode; this.activity = activity; }
    @Override public final void onAction() {
        switch (mode) {
            case 0:
                // PackageScanTask mode 0 does the work and reports back on the main thread.
                activity.runInBackground(new PackageScanTask(activity,0));
                return;
            default:
                OptimizeActivity recheckPage = activity;
                UiUtils.showToast(recheckPage, "正在重新检测…");
                recheckPage.refreshStatusAsync(false);
                return;
        }

    }
}
