package com.google.android.material.bottomappbar;

import android.view.View;

/**
 * Gives a screen's first control the focus after layout (1 the about page button, 2 the simple
 * launcher's first button). In touch mode focus is left alone.
 */
public final class InitialFocusTask implements Runnable {
    public final View a;
    public final int b;

    public InitialFocusTask(View view, int kind) {
        this.a = view;
        this.b = kind;
    }

    @Override
    public final void run() {
        switch (b) {
            case 1:
            case 2:
                if (!a.isInTouchMode()) a.requestFocus();
                return;
        }
    }
}
