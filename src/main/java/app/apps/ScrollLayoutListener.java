/*
 * Runs FocusHelper.linkFocusOrder on a scroll view once, after its next layout pass, by removing
 * itself as a layout listener before linking.
 */
package app.apps;

import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import app.focus.FocusHelper;

public final class ScrollLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ScrollView scrollView;

    public ScrollLayoutListener(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public final void onGlobalLayout() {
        ScrollView sv = this.scrollView;
        try {
            ViewTreeObserver vto = sv.getViewTreeObserver();
            // An observer that is no longer alive throws on removal; the removal itself matters
            // because otherwise linking would repeat on every layout pass.
            if (vto.isAlive()) {
                vto.removeOnGlobalLayoutListener(this);
            }
            FocusHelper.linkFocusOrder(sv);
        } catch (Throwable t) {
            // safe swallow
        }
    }
}
