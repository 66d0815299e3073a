/*
 * Keeps a dialog, its activity and a callback so that text arriving on any thread reaches the
 * callback, and the dialog closes, on the UI thread.
 */
package androidx.transition;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.transfer.MessageCallback;

/**
 * The typing dialog on a TV (TextInputDialogs): text typed on the phone arrives through the server
 * and is handed to the callback, then the dialog closes.
 */
public final class TypingDialog {
    public final AlertDialog dialog;
    public final Activity activity;
    public final MessageCallback callback;

    public TypingDialog(AlertDialog dialog, Activity activity, MessageCallback callback) {
        this.dialog = dialog;
        this.activity = activity;
        this.callback = callback;
    }

    /** Safe from any thread: the work runs on the activity's UI thread. */
    public final void deliver(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once the activity is finishing, neither the callback nor the dismiss runs.
                if (activity.isFinishing()) return;
                if (callback != null) callback.report(text);
                // Any failure from dismiss is swallowed after the callback has already run.
                try {
                    dialog.dismiss();
                } catch (Throwable ignored) {
                }
            }
        });
    }
}
