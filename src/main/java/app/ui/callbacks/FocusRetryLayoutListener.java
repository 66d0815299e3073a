/*
 * Relinks a view's focus order on each global layout until a shared retry counter runs out, then
 * unregisters itself.
 */
package app.ui.callbacks;

import android.view.View;
import android.view.ViewTreeObserver;

import app.focus.FocusHelper;

public final class FocusRetryLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final View view;
    /**
     * Single-element array so the remaining count is shared with whoever created it.
     */
    public final int[] retries;
    public FocusRetryLayoutListener(int[] retries, View view) { this.retries = retries; this.view = view; }
    @Override public void onGlobalLayout() {
        try {
            int count = retries[0];
            try {
                // With retries {2}, the first two layouts decrement to 1 then 0 and relink; the
                // third removes the listener.
                if (count <= 0) {
                    ViewTreeObserver observer = view.getViewTreeObserver();
                    if (observer.isAlive()) { observer.removeOnGlobalLayoutListener(this); }
                    return;
                }
                retries[0] = count - 1;
                FocusHelper.linkFocusOrder(view);
            } catch (Throwable e2) {}
        } catch (Throwable e1) {}
    }
}
