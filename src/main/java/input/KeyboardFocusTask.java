/*
 * Runnable with two focus jobs chosen by mode: mode 0 rebuilds the D-pad links of the candidate
 * bar, and any other mode hands focus back through restoreFocus.
 */
package input;

import android.view.View;
import android.view.ViewGroup;

/** 0: links the candidate buttons after the bar is rebuilt; 1: focuses a key once the dialog is up. */
public final class KeyboardFocusTask implements Runnable {
    public final KeyboardDialog keyboard;
    public final int mode;

    public KeyboardFocusTask(KeyboardDialog keyboard, int mode) {
        this.keyboard = keyboard;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) {
            ViewGroup bar = keyboard.candidatePanel.bar;
            View[] buttons = new View[bar.getChildCount()];
            for (int i = 0; i < buttons.length; i++) buttons[i] = bar.getChildAt(i);
            KeyboardSupport.linkRow(buttons);
            // Candidates sit above the tab buttons: down from a candidate goes to a tab, and up
            // from a tab goes back to a candidate. An empty bar sets no vertical links.
            KeyboardSupport.linkRows(buttons, keyboard.tabButtons);
        } else {
            keyboard.restoreFocus();
        }
    }
}
