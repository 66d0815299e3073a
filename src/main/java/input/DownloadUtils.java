/*
 * Starts one thread per download. The thread fetches the trimmed address and passes the body to
 * the callback on the main thread, or shows a toast on failure.
 */
package input;

import android.widget.TextView;

import actions.DownloadLinesCallback;
import app.proxy.subscription.SubscriptionStore;
import app.ui.callbacks.UiUtils;
import com.quavolix.partner.input.TvKeyboardActivity;

/** Fetches the address in a text view off the main thread and hands the body to a callback. */
public final class DownloadUtils {
    public static void download(final TvKeyboardActivity activity, TextView source, final DownloadLinesCallback callback) {
        // Read before the thread starts, since Android views belong to the main thread; leading
        // and trailing spaces are dropped.
        final String url = source.getText().toString().trim();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String body = SubscriptionStore.fetchUrl(url);
                    UiUtils.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onMessage(body);
                        }
                    });
                } catch (Exception e) {
                    // Every exception ends here, so the callback is not called on failure.
                    UiUtils.showToast(activity, "下载失败：" + e.getMessage());
                }
            }
        }, "tv-keyboard-download").start();
    }
}
