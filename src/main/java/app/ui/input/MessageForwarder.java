/*
 * Passes each text from onMessage straight to record, which hands it to callback.report. A null
 * callback drops the text. The constructor does not keep its kind argument.
 */
package app.ui.input;

import app.transfer.MessageCallback;

import input.ResultCallback;

/** Hands text from the in-app keyboard on to a MessageCallback. */
public final class MessageForwarder implements ResultCallback {
    public final MessageCallback callback;

    public MessageForwarder(MessageCallback callback, int kind) {
        this.callback = callback;
    }

    @Override
    public void onMessage(String text) {
        record(text);
    }

    public void record(String text) {
        if (callback != null) callback.report(text);
    }
}
