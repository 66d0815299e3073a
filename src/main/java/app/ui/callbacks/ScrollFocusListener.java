/*
 * Watches global focus changes. When the newly focused view is the scroll view or sits inside it,
 * posts a BackgroundTask for that view to the scroll view's queue.
 */
package app.ui.callbacks;

import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import app.album.BackgroundTask;

public final class ScrollFocusListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final ScrollView scrollView;
    public ScrollFocusListener(ScrollView scrollView) { this.scrollView = scrollView; }
    @Override public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        if (newFocus == null) return;
        View current = newFocus;
        // Walks up the parent chain; it ends at null at a non-View parent such as the view root.
        while (current != null) {
            if (current == scrollView) break;
            ViewParent parent = current.getParent(); if (parent instanceof View) { current = (View) parent; } else { current = null; }
        }
        if (current != scrollView) return;
        try { scrollView.post(new BackgroundTask(scrollView, newFocus, 5, false)); } catch (Throwable e) {}
    }
}
