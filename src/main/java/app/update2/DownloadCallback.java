/*
 * Only writes into the shared UpdateItem from the download thread and posts nothing, so the row
 * shows new values when the ticker next redraws it.
 */
package app.update2;

import com.quavolix.partner.update.UpdateActivity;

/** Download progress of one update row; the 0.5 s ticker draws it. Also hears each retry. */
public final class DownloadCallback implements ProgressCallback {
    public final UpdateItem item;

    public DownloadCallback(UpdateActivity activity, UpdateItem item) {
        this.item = item;
    }

    @Override
    public final void onProgress(int percent) {
        item.progress = percent;
    }

    public final void onRetry(int attempt) {
        item.speedText = "第 " + attempt + " 次重试…";
    }
}
