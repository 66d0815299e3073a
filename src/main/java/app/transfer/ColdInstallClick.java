/*
 * Handles the cold-install page buttons: mode 0 copies the download address shown in hintText to
 * the clipboard and reports the result by toast, and any other mode asks the activity to start the
 * server.
 */
package app.transfer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;

import app.ui.callbacks.UiUtils;
import com.quavolix.partner.transfer.ColdInstallActivity;

/**
 * 冷安装页按钮 onClick。mode 0:复制下载地址 其他:startServer。
 */
public final class ColdInstallClick implements View.OnClickListener {
    public final int mode;
    public final ColdInstallActivity activity;

    public ColdInstallClick(ColdInstallActivity activity, int mode) {
        this.mode = mode; this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ColdInstallActivity activity = this.activity;
        switch (mode) {
            case 0: {
                // The address is read back from the hint text, so an empty label means no address
                // has been shown yet and nothing is copied.
                String address = activity.hintText.getText() == null ? "" : activity.hintText.getText().toString();
                if (address.isEmpty()) { UiUtils.toast(activity, "地址还没准备好"); return; }
                try {
                    ClipboardManager cb = (ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    // A missing clipboard service or any exception while copying falls through to
                    // the failure toast, which includes the address so it can be typed by hand.
                    if (cb != null) {
                        cb.setPrimaryClip(ClipData.newPlainText("示例应用下载地址", address));
                        UiUtils.toast(activity, "地址已复制，在电视上粘贴即可");
                        return;
                    }
                } catch (Throwable ignored) { }
                UiUtils.toast(activity, "复制失败，请手动输入："+address);
                return;
            }
            default: {
                activity.startServer();
            }
        }
    }
}
