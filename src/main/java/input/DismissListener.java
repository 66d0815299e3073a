/*
 * Dismiss hook that clears the shared active-keyboard reference whenever the keyboard dialog
 * closes.
 */
package input;

import android.content.DialogInterface;

/** Forgets the closed keyboard, so a finished dictionary load refreshes nothing. */
public final class DismissListener implements DialogInterface.OnDismissListener {
    @Override
    public void onDismiss(DialogInterface dialog) {
        KeyboardSupport.activeKeyboard = null;
    }
}
