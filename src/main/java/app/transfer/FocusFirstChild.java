/*
 * Moves focus to the first visible row of a RecyclerView, meant to be posted to the view as
 * SendListUpdate does. Modes 0 and 1 behave the same; the default mode also scrolls back to the
 * top.
 */
package app.transfer;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 把焦点移到列表第一项。mode 0:发送页 1:TV 发送页 其他:首页(第一项未获焦时并滚回顶部)。
 */
public final class FocusFirstChild implements Runnable {
    public final int mode;
    public final RecyclerView view;

    public FocusFirstChild(RecyclerView view, int mode) {
        this.mode = mode; this.view = view;
    }

    @Override
    public void run() {
        RecyclerView view = this.view;
        switch (mode) {
            case 0: {
                View child = view.getChildAt(0);
                if (child != null) child.requestFocus();
                return;
            }
            case 1: {
                View child = view.getChildAt(0);
                if (child != null) child.requestFocus();
                return;
            }
            default: {
                // An empty list has nothing to focus, so the default mode stops here.
                if (view.getChildCount() == 0) return;
                View first = view.getChildAt(0);
                // Focus and scroll happen only when the first row lacks focus, so running this
                // again while it already has focus does nothing.
                if (first != null && !first.hasFocus()) {
                    first.requestFocus();
                    view.smoothScrollToPosition(0);
                }
            }
        }
    }
}
