/*
 * Cancels a dialog when the back key is released and consumes that event. The back key's down
 * event and all other keys return false for default handling, whatever the mode.
 */
package app.ui.callbacks;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackCancelKeyListener implements DialogInterface.OnKeyListener {
    public final int mode;
    public BackCancelKeyListener(int mode) { this.mode = mode; }
    @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (mode) {
            case 0: if (keyCode == KeyEvent.KEYCODE_BACK) { if (event.getAction() == KeyEvent.ACTION_UP) { dialog.cancel(); return true; } } return false;
            default: if (keyCode == KeyEvent.KEYCODE_BACK) { if (event.getAction() == KeyEvent.ACTION_UP) { dialog.cancel(); return true; } } return false;
        }
    }
}
