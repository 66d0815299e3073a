/*
 * Decides what happens when the WebView starts a download: URLs accepted by WebActivity.isApkUrl
 * go to the activity's installer launch, and every other download only shows the download hint;
 * mimetype, size and headers are not used.
 */
package app.ui.callbacks;

import android.webkit.DownloadListener;

import com.quavolix.partner.R;
import com.quavolix.partner.ui.WebActivity;

/** WebActivity 的下载回调：安装包交给安装流程，其它下载只提示。 */
public final class WebDownloadListener implements DownloadListener {
    public final WebActivity activity;
    public WebDownloadListener(WebActivity activity){ this.activity = activity; }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        if (WebActivity.isApkUrl(url)) {
            activity.launchInstaller(url);
        } else {
            UiUtils.showMessage(activity, activity.getString(R.string.web_download_hint));
        }
    }
}
