/*
 * Dismisses the given dialog on click. Every mode value, including unknown ones, leads to the same
 * dismiss, so mode does not change behaviour.
 */
package app.ui.callbacks;

import android.app.Dialog;
import android.view.View;

public final class DialogDismissClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final int mode;
    public DialogDismissClickListener(Dialog dialog, int mode) { this.mode = mode; this.dialog = dialog; }
    @Override public void onClick(View view) {
        switch (mode) {
            case 0: dialog.dismiss(); break;
            case 1: dialog.dismiss(); break;
            case 2: dialog.dismiss(); break;
            default: dialog.dismiss(); break;
        }
    }
}
