/*
 * Used as a background job in mode 0: it enables each package in the stored disabled list and
 * posts the counts to the main thread. Other modes only move focus.
 */
package app.ui.action;

import app.focus.CommonUtils;

import com.quavolix.partner.optimize.OptimizeActivity;

import java.util.HashSet;
import java.util.Set;

import app.ui.callbacks.UiUtils;

/** mode 0：后台逐个还原已禁用的包并汇总结果；其他：非触摸模式下让禁用按钮获得焦点 */
public final class PackageScanTask implements Runnable {
    public final int mode;

    public final OptimizeActivity activity;
    public PackageScanTask(OptimizeActivity activity,int mode) {this.mode=mode; this.activity = activity; }
    @Override public final void run() {
        switch (mode){
            case 0:

                int successCount = 0,failCount=0;
                // Iterates one snapshot of the list, but each success rereads the stored list and
                // removes just that package, so packages that failed stay stored.
                for (String pkg :activity.loadDisabledList()) {
                    if (CommonUtils.enablePackage(pkg)) {
                        successCount++;
                        Set<String> s = new HashSet<>(activity.loadDisabledList());
                        s.remove(pkg);
                        activity.saveDisabledList(s);
                    } else failCount++;
                }
                // Mode 1 selects the restore branch of ResultReporter; its constructor takes the
                // failure count before the success count.
                UiUtils.postToMain(new ResultReporter(activity, failCount,successCount,1));
                return;
            default:
                if (!activity.disableSelectedButton.isInTouchMode()) activity.disableSelectedButton.requestFocus();
                return;
        }
    }
}
