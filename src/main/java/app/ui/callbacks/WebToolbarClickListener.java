/*
 * Handles WebActivity's toolbar buttons by an action code fixed at construction. 0 goes back in
 * the WebView history or finishes the activity. 1 hides the error panel and reloads the current
 * address. Any other value copies that address to the clipboard. Reload and copy both use lastUrl
 * and fall back to startUrl when no page has been recorded yet.
 */
package app.ui.callbacks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.quavolix.partner.R;
import com.quavolix.partner.ui.WebActivity;

/** WebActivity 的三颗按钮:返回 / 重试 / 复制地址。 */
public final class WebToolbarClickListener implements View.OnClickListener {
    public final int action;
    public final WebActivity activity;
    public WebToolbarClickListener(WebActivity activity, int action){ this.activity = activity; this.action = action; }

    @Override
    public void onClick(View v){
        switch (action) {
            case 0:
                try {
                    // A null WebView, an empty history or a thrown exception all reach finish(),
                    // so back leaves the screen whenever the WebView cannot go back.
                    if (activity.webView != null && activity.webView.canGoBack()) {
                        activity.webView.goBack();
                        return;
                    }
                } catch (Throwable ignore) {
                }
                activity.finish();
                return;
            case 1:
                UiUtils.setPanelVisible(activity.errorPanel, false);
                String url = activity.lastUrl == null ? activity.startUrl : activity.lastUrl;
                // With no WebView or no address, the panel just stays hidden and nothing reloads.
                if (activity.webView != null && !TextUtils.isEmpty(url)) {
                    try {
                        activity.webView.loadUrl(url);
                    } catch (Throwable t) {
                        activity.showError(activity.getString(R.string.web_error_title));
                    }
                }
                return;
            default:
                String address = activity.lastUrl == null ? activity.startUrl : activity.lastUrl;
                if (TextUtils.isEmpty(address)) {
                    UiUtils.showMessage(activity, activity.getString(R.string.web_error_title));
                    return;
                }
                try {
                    ClipboardManager cm =
                            (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // A missing clipboard service is turned into an exception so that it shows the
                    // same failure message as a failed copy.
                    if (cm == null) {
                        throw new IllegalStateException("no clipboard");
                    }
                    cm.setPrimaryClip(ClipData.newPlainText("网址", address));
                    UiUtils.showMessage(activity, activity.getString(R.string.web_copy_ok, address));
                } catch (Throwable t) {
                    UiUtils.showMessage(activity, activity.getString(R.string.web_copy_fail, address));
                }
        }
    }
}
