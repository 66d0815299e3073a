/*
 * Posted scroll view work chosen by mode: mode 0 links focus order through FocusHelper, and any
 * other mode scrolls the view back to its top left corner.
 */
package app.apps;

import android.widget.ScrollView;

import app.focus.FocusHelper;

public final class ScrollTopRunnable implements Runnable {
    public final int mode;
    public final ScrollView scrollView;

    public ScrollTopRunnable(ScrollView scrollView, int mode) {
        this.mode = mode;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        ScrollView sv = this.scrollView;
        switch (mode) {
            case 0: {
                FocusHelper.linkFocusOrder(sv);
                break;
            }
            default: {
                // Only the scroll is guarded; an error from focus linking in mode 0 propagates out
                // of run.
                try {
                    sv.scrollTo(0, 0);
                } catch (Throwable t) {
                    // safe swallow
                }
                break;
            }
        }
    }
}
