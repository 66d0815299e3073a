/*
 * Starts one self-update download per attempt. It sets the shared downloading flag, dims the size
 * and hint texts and shows progress at 0%. It then builds a target file under the app's private
 * files/apk directory and hands the views, the file and the same flag array to a DownloadRunnable
 * on a new thread, so later steps can read and reset the flag.
 */
package app.update2;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import com.quavolix.partner.R;
import app.common.Trio;
import app.ui.callbacks.UiUtils;

/**
 * 自升级对话框里「立即更新」按钮的 OnClickListener：置灰按钮、准备好安装包文件，再在后台线程里下载。
 */
public final class DownloadClickListener implements View.OnClickListener {
    public final Activity activity;
    public final Trio info;
    public final TextView sizeText;
    public final TextView hintText;
    public final TextView statusText;
    public final TextView progressText;
    /**
     * Single-element array so this listener, the download thread and the later UI tasks all share
     * one mutable flag.
     */
    public final boolean[] downloading;

    public DownloadClickListener(Activity activity, Trio info, TextView sizeText, TextView hintText,
            TextView statusText, TextView progressText, boolean[] downloading) {
        this.activity = activity;
        this.info = info;
        this.sizeText = sizeText;
        this.hintText = hintText;
        this.statusText = statusText;
        this.progressText = progressText;
        this.downloading = downloading;
    }

    @Override
    public final void onClick(View v) {
        // Drops repeated clicks while a download is running. The flag is set before any setup
        // work, so a second click that arrives during setup is also ignored.
        if (downloading[0]) return;
        downloading[0] = true;
        sizeText.setAlpha(0.6f);
        hintText.setAlpha(0.6f);
        UiUtils.setVisible(progressText, true);
        progressText.setText(activity.getString(R.string.update_downloading_percent, 0));
        statusText.setText("下载时会自己挑最快的那条线路，等一会儿。");
        // Uses the name from info.second when it is present, otherwise info.first cast to String.
        // A null or empty result becomes "latest".
        String name = (info.second == null) ? (String) info.first : ((ReleaseInfo) info.second).name;
        if (name == null || name.length() == 0) name = "latest";
        // Any character other than a letter, digit, dot, underscore or dash becomes "_", so the
        // title cannot add path separators. For example, "v1.2 beta" becomes
        // quavolix-selfupdate-v1.2_beta.apk.
        name = name.replaceAll("[^0-9A-Za-z._-]", "_");
        File apkFile = new File(new File(activity.getFilesDir(), "apk"), "quavolix-selfupdate-" + name + ".apk");
        File dir = apkFile.getParentFile();
        // Creates files/apk on first use so the download has somewhere to write.
        if (dir != null && !dir.exists()) dir.mkdirs();
        // Download, hash check and verification run off the UI thread. The runnable posts its
        // results back through UiUtils.runOnUi.
        new Thread(new DownloadRunnable(info, apkFile, activity, progressText, statusText, sizeText, hintText,
                downloading), "self-update-dl").start();
    }
}
