/*
 * Dispatches clicks on the send page's buttons by mode, closing the page, rescanning, or showing
 * the APK code, with the address lookup handed to a background thread.
 */
package app.transfer;

import android.view.View;

import com.quavolix.partner.transfer.BoxSendActivity;

/**
 * 搬运页按钮 onClick。mode 0:返回 1:重新扫描并重新获取本机地址 其他:给手机看 APK 码。
 */
public final class BoxSendClick implements View.OnClickListener {
    public final int mode;
    public final BoxSendActivity activity;

    public BoxSendClick(BoxSendActivity activity, int mode) {
        this.mode = mode; this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        BoxSendActivity activity = this.activity;
        switch (mode) {
            case 0: {
                activity.finish();
                return;
            }
            case 1: {
                // The label shows a waiting text at once, and BoxStatusTask mode 1 then polls for
                // the server address on its own thread so the main thread is not blocked.
                activity.loadBoxApps();
                activity.addressText.setText("正在获取本机地址…");
                new Thread(new BoxStatusTask(activity, 1), "box-addr").start();
                return;
            }
            default: {
                activity.showApkQr();
            }
        }
    }
}
