/*
 * Handles the back key on the self-update dialog. While a download runs, it consumes the key and
 * shows a toast. Otherwise it stores a snooze deadline seven days ahead, closes the dialog and
 * tells the user.
 */
package app.update2;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

import app.network.NetUtils;
import app.ui.callbacks.UiUtils;

/**
 * 自升级对话框的返回键 OnKeyListener：下载中不让关；否则 7 天内不再自动提醒并关闭对话框。
 */
public final class SnoozeKeyListener implements DialogInterface.OnKeyListener {
    public final boolean[] downloading;
    public final Activity activity;

    public SnoozeKeyListener(boolean[] downloading, Activity activity) {
        this.downloading = downloading;
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Acts only when BACK is released. Returning false leaves other keys and the key-down
        // event to default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        if (downloading[0]) {
            UiUtils.toast(activity, "正在下载，等它下完");
            // Returning true consumes the key, so the dialog stays open.
            return true;
        }
        // A failed save is ignored; the dialog still closes and the toast still shows.
        if (activity != null) {
            try {
                // 延后 7 天（604800000 毫秒）
                NetUtils.saveLong("self_update_snooze_until", System.currentTimeMillis() + 604800000L);
            } catch (Throwable ignore) {}
        }
        dialog.dismiss();
        UiUtils.toast(activity, "这 7 天不再自动提醒你更新，想更的时候点「检查更新」就行");
        return true;
    }
}
