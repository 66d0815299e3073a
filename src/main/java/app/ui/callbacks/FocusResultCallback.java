/*
 * Handles the string result of a page navigation call and, when moving up found nothing in the
 * page, hands Android focus to the webFocusFallback view outside the page.
 */
package app.ui.callbacks;

import android.view.View;
import android.webkit.ValueCallback;

import com.quavolix.partner.R;
import com.quavolix.partner.ui.WebActivity;

/** 页面方向键导航的结果回调：上键在页面里没有可去的目标时，把焦点交给页面外的控件。 */
public final class FocusResultCallback implements ValueCallback<String> {
    public final WebActivity activity;
    public final String dir;
    public FocusResultCallback(WebActivity activity, String dir){ this.activity = activity; this.dir = dir; }

    @Override
    public void onReceiveValue(String s){
        if (activity.destroyed) return;
        // evaluateJavascript returns JSON-encoded text, so a boolean false arrives as the string
        // false; down, left and right never fall back.
        if ("up".equals(dir) && "false".equals(s)) {
            View fallback = activity.findViewById(R.id.webFocusFallback);
            if (fallback != null) {
                fallback.requestFocus();
            }
        }
    }
}
