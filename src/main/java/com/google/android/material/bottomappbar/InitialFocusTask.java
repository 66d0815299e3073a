/*
 * Runnable that moves focus to its view when it runs, for the kinds that ask for it, but only when
 * the view is not in touch mode.
 */
package com.google.android.material.bottomappbar;

import android.view.View;

/**
 * Gives a screen's first control the focus after layout (1 the about page button, 2 the simple
 * launcher's first button). In touch mode focus is left alone.
 */
public final class InitialFocusTask implements Runnable {
    public final View view;
    public final int kind;

    public InitialFocusTask(View view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Any kind other than 1 or 2 falls through the switch, so the task does nothing.
        switch (kind) {
            case 1:
            case 2:
                if (!view.isInTouchMode()) view.requestFocus();
                return;
        }
    }
}
