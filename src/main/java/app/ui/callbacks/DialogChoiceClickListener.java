/*
 * Dismisses the dialog before reporting the fixed choice, so a callback that recreates the
 * activity or opens another dialog starts with this one closed.
 */
package app.ui.callbacks;

import android.app.Dialog;
import android.view.View;

public final class DialogChoiceClickListener implements View.OnClickListener {
    public final int choice;
    public final OnChoiceListener callback;
    public final Dialog dialog;
    public DialogChoiceClickListener(Dialog dialog, OnChoiceListener callback, int choice) { this.dialog = dialog; this.callback = callback; this.choice = choice; }
    @Override public void onClick(View view) { dialog.dismiss(); callback.select(choice); }
}
