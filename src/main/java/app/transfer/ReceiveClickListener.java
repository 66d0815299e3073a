/*
 * Dispatches taps on the receive screen's buttons by the action fixed at construction. Back closes
 * the screen, scan opens ScanActivity, cleaner starts another activity by class name, and any
 * other value requests storage permission.
 */
package app.transfer;

import android.content.Intent;
import android.view.View;

import com.quavolix.partner.transfer.ReceiveActivity;
import com.quavolix.partner.transfer.ScanActivity;

import app.ui.callbacks.UiUtils;

/** 接收页各按钮的点击处理，按构造时传入的 action 区分是哪个按钮。 */
public final class ReceiveClickListener implements View.OnClickListener {
    public static final int ACTION_BACK = 0;
    public static final int ACTION_SCAN = 1;
    public static final int ACTION_CLEANER = 2;

    public final int action;

    public final ReceiveActivity activity;

    public ReceiveClickListener(ReceiveActivity a, int action) {
        this.action = action;
        this.activity = a;
    }

    @Override
    public final void onClick(View v) {
        final ReceiveActivity a = activity;
        switch (action) {
            case ACTION_BACK:
                a.finish();
                break;
            case ACTION_SCAN:
                a.startActivity(new Intent(a, ScanActivity.class));
                break;
            case ACTION_CLEANER:
                try {
                    Intent intent = new Intent();
                    // The target is named by string, so the compiler cannot check it. If it cannot
                    // be started, the exception is caught and a toast says the tool is
                    // unavailable.
                    intent.setClassName(a.getPackageName(), "com.quavolix.partner.tools.ApkCleanerActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    a.startActivity(intent);
                } catch (Exception e) {
                    UiUtils.toast(a, "清理工具暂不可用");
                }
                break;
            default:
                FileStore.requestStoragePermission(a);
                break;
        }
    }
}
