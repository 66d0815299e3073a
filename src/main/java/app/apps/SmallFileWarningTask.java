/*
 * Runnable that warns on the push-install screen that a download was only the given number of
 * bytes, likely an expired link and not a package.
 */
package app.apps;

import com.quavolix.partner.tools.PushInstallActivity;

public final class SmallFileWarningTask implements Runnable {

    public final PushInstallActivity activity;
    public final long size;

    public SmallFileWarningTask(PushInstallActivity activity, long size) {
        this.activity = activity;
        this.size = size;
    }

    @Override
    public final void run() {
        activity.setStatus("下载下来的东西只有 " + size + " 字节，多半不是安装包。链接可能已经失效。");
    }
}
