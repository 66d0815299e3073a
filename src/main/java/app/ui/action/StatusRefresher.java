package app.ui.action;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavolix.partner.R;
import com.quavolix.partner.optimize.OptimizeActivity;

import app.ui.callbacks.UiUtils;

/**
 * Applies ADB status to the hint view and refreshes the items on the main thread.
 */
public final class StatusRefresher implements Runnable {
    public final boolean devOptionsEnabled;
    public final boolean showSuccessToast;
    public final OptimizeActivity activity;
    public StatusRefresher(OptimizeActivity activity, boolean devOptionsEnabled, boolean showSuccessToast) {
        this.activity = activity; this.devOptionsEnabled = devOptionsEnabled;this.showSuccessToast = showSuccessToast;
    }
    @Override public final void run() {
        boolean devOptionsEnabled=this.devOptionsEnabled,showSuccessToast=this.showSuccessToast;
        OptimizeActivity o = activity;

        // The hint view may be absent; items and labels are refreshed either way.
        if (o.hintView != null) {

            // busy set means the local ADB connection is up.
            if (o.busy) {
                o.hintView.setText("状态：已连上本机 ADB，可禁用/还原。");

                TextView textView = o.hintView;
                textView.setTextColor(ContextCompat.getColor(o, R.color.tools_ok));
            } else {
                o.hintView.setText("状态：连不上本机 ADB。点这里看怎么打开（分步引导）\n路径：设置 → 开发者选项 → 无线调试 / 网络ADB调试");
                TextView textView = o.hintView;
                textView.setTextColor(ContextCompat.getColor(o, R.color.status_warning));
            }
        }
        o.refreshItemViews();
        o.updateButtonLabels();
        // 未开启调试时给出长提示；已连上时按需给一次短提示
        if (!devOptionsEnabled) UiUtils.showLongToast(o, "请先在电视「开发者选项」开启「无线调试/网络ADB调试」，本助手才能自己清理，无需电脑。点上方状态条有分步说明。");
        else if (showSuccessToast) UiUtils.showToast(o, "已连上本机 ADB，可以开始清理");
    }
}
