/*
 * Applies an ADB connection result to the optimize page on the main thread: it sets the hint text
 * and color, refreshes items and buttons, then picks a toast.
 */
package app.ui.action;

import androidx.core.content.ContextCompat;

import com.quavolix.partner.R;
import com.quavolix.partner.optimize.OptimizeActivity;

import app.ui.callbacks.UiUtils;

public final class StatusRefresher implements Runnable {
    public final boolean adbConnected;
    public final boolean showSuccessToast;
    public final OptimizeActivity activity;
    public StatusRefresher(OptimizeActivity activity, boolean adbConnected, boolean showSuccessToast) {
        this.activity = activity; this.adbConnected = adbConnected;this.showSuccessToast = showSuccessToast;
    }
    @Override public final void run() {
        // These copied constructor values drive only the toast; the hint uses the activity's own
        // field.
        boolean adbConnected=this.adbConnected,showSuccessToast=this.showSuccessToast;

        // The hint view may be null; the refresh and the toast still run.
        if (activity.hintView != null) {

            // adbConnected is the result of the last adbd probe.
            if (activity.adbConnected) {
                activity.hintView.setText("状态：已连上本机 ADB，可禁用/还原。");

                activity.hintView.setTextColor(ContextCompat.getColor(activity, R.color.tools_ok));
            } else {
                activity.hintView.setText("状态：连不上本机 ADB。点这里看怎么打开（分步引导）\n路径：设置 → 开发者选项 → 无线调试 / 网络ADB调试");
                activity.hintView.setTextColor(ContextCompat.getColor(activity, R.color.status_warning));
            }
        }
        activity.refreshItemViews();
        activity.updateButtonLabels();
        // 未开启调试时给出长提示；已连上时按需给一次短提示
        if (!adbConnected) UiUtils.showLongToast(activity, "请先在电视「开发者选项」开启「无线调试/网络ADB调试」，本助手才能自己清理，无需电脑。点上方状态条有分步说明。");
        else if (showSuccessToast) UiUtils.showToast(activity, "已连上本机 ADB，可以开始清理");
    }
}
