/*
 * Runs one deferred action on a view, chosen by mode: 0 takes focus, 1 relinks focus order, and
 * any other mode caps the view's height.
 */
package app.ui.callbacks;

import android.view.View;
import android.view.ViewGroup;

import com.quavolix.partner.R;

import app.focus.FocusHelper;

public final class ViewActionRunnable implements Runnable {
    public final View view;
    public final int mode;
    public ViewActionRunnable(View view, int mode) { this.mode = mode; this.view = view; }
    @Override public void run() {
        switch (mode) {
            case 0: { if (!view.isInTouchMode() && !view.hasFocus()) { view.requestFocus(); } break; }
            case 1: try { FocusHelper.linkFocusOrder(view); } catch (Throwable e) {} break;
            // A height of 900 with a cap of 600 becomes 600. MATCH_PARENT and WRAP_CONTENT heights
            // are negative, so they are left alone.
            default: { try { int maxHeight = view.getResources().getDimensionPixelSize(R.dimen.update_dialog_max_height); if (maxHeight > 0) { ViewGroup.LayoutParams lp = view.getLayoutParams(); if (lp.height > maxHeight) { lp.height = maxHeight; view.setLayoutParams(lp); } } } catch (Throwable e) {} break; }
        }
    }
}
