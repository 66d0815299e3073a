/*
 * Blocks new windows by declining every window request, and copies each non-empty page title into
 * the activity's title view unless the activity is already marked destroyed.
 */
package app.ui.callbacks;

import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quavolix.partner.ui.WebActivity;

/** WebActivity 的 WebChromeClient：不开新窗口，收到标题时更新标题。 */
public final class WebTitleChromeClient extends WebChromeClient {
    public final WebActivity activity;
    public WebTitleChromeClient(WebActivity activity){ this.activity = activity; }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Returning false tells the WebView that no window was created.
        return false;
    }

    @Override
    public void onReceivedTitle(WebView view, String title){
        if (activity.destroyed || TextUtils.isEmpty(title)) return;
        activity.titleView.setText(title);
    }
}
