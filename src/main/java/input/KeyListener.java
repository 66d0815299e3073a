/*
 * Dialog key listener that closes the keyboard on the remote's Back key.
 */
package input;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** Remote keys on the keyboard dialog: Back closes it without a result. */
public final class KeyListener implements DialogInterface.OnKeyListener {
    public final KeyboardDialog keyboard;

    public KeyListener(KeyboardDialog keyboard) {
        this.keyboard = keyboard;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the release of Back acts, so one press dismisses once; every other event returns
        // false and stays with the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            keyboard.dialog.dismiss();
            return true;
        }
        return false;
    }
}
