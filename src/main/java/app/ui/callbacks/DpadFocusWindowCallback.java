/*
 * Wraps a window's callback to adjust D-pad focus movement. On a D-pad key press it asks the
 * framework's focusSearch for the next view. When that candidate lies clearly ahead in the pressed
 * direction, it leaves the event to normal dispatch. Otherwise it lets the wrapped callback handle
 * the key first and, if that declines, picks a target itself with CommonUtils.findNextFocus from
 * the decor view. Any exception falls back to the wrapped callback.
 */
package app.ui.callbacks;

import android.app.Activity;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.appcompat.view.WindowCallbackWrapper;

import app.focus.CommonUtils;
import app.focus.FocusHelper;

public final class DpadFocusWindowCallback extends WindowCallbackWrapper {
    public final Activity activity;
    public DpadFocusWindowCallback(Window.Callback callback, Activity activity) { super(callback); this.activity = activity; }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null) {
            try {
                // Only key-down events are examined. Everything else goes straight to
                // the wrapped callback.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                } else {
                if (activity != null) {
                    try {
                        int keyCode = event.getKeyCode();
                        int direction = 0;
                        // The D-pad keys up, down, left and right map to local direction codes 1
                        // to 4. Other keys give 0 and are not handled here.
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_UP: direction = 1; break;
                            case KeyEvent.KEYCODE_DPAD_DOWN: direction = 2; break;
                            case KeyEvent.KEYCODE_DPAD_LEFT: direction = 3; break;
                            case KeyEvent.KEYCODE_DPAD_RIGHT: direction = 4; break;
                            default: direction = 0; break;
                        }
                        if (direction != 0) {
                            View current = activity.getCurrentFocus();
                            // Nothing custom happens unless the focused view passes
                            // CommonUtils.isFocusableView; otherwise the key goes to the default
                            // dispatch at the end.
                            if (current != null && CommonUtils.isFocusableView(current)) {
                                View next = current.focusSearch(direction == 1 ? View.FOCUS_UP : direction == 2 ? View.FOCUS_DOWN
                                        : direction == 3 ? View.FOCUS_LEFT : View.FOCUS_RIGHT);
                                // Stays true when the search finds nothing, returns the same view,
                                // or returns a view that fails the focusable check, so those cases
                                // take the custom path.
                                boolean allowCustom = true;
                                if (next != null && next != current && CommonUtils.isFocusableView(next)) {
                                    allowCustom = false;
                                    int dp30Px = FocusHelper.minFocusMovePx(current);
                                    Rect currentRect = FocusHelper.getViewScreenRect(current);
                                    Rect nextRect = FocusHelper.getViewScreenRect(next);
                                    // If either screen rectangle is missing, allowCustom stays
                                    // false and the default dispatch is used.
                                    if (currentRect != null && nextRect != null) {
                                        // Center offsets are compared against the threshold. For
                                        // example, pressing down with centers at y 100 and 120 and
                                        // a threshold of 30 gives dy 20, which is not clearly
                                        // ahead, so the custom path runs.
                                        int dx = nextRect.centerX() - currentRect.centerX();
                                        int dy = nextRect.centerY() - currentRect.centerY();
                                        boolean clearlyAhead = false;
                                        switch (direction) {
                                            case 1: if (-dy <= dp30Px) break; clearlyAhead = true; break;
                                            case 2: if (dy <= dp30Px) break; clearlyAhead = true; break;
                                            case 3: if (-dx <= dp30Px) break; clearlyAhead = true; break;
                                            case 4: if (dx <= dp30Px) break; clearlyAhead = true; break;
                                        }
                                        // Only step in when the default candidate is not far enough in the pressed direction
                                        allowCustom = !clearlyAhead;
                                    }
                                }
                                if (!allowCustom) {
                                } else {
                                    // The wrapped callback still gets the first try; only when it
                                    // does not consume the key is the custom search used, and the
                                    // default dispatch below is not repeated.
                                    boolean handled = super.dispatchKeyEvent(event);
                                    if (handled) { return true; }
                                    Window win = activity.getWindow(); View root = (win == null) ? null : win.getDecorView();
                                    View target = CommonUtils.findNextFocus(root, current, direction);
                                    if (target != null) { target.requestFocus(); return true; }
                                    return false;
                                }
                            }
                        }
                    } catch (Throwable e2) {}
                }
            }
            } catch (Throwable e1) {}
        }
        // Reached for non-down events, non-D-pad keys, clearly-ahead candidates and after any
        // caught exception.
        return super.dispatchKeyEvent(event);
    }
}
