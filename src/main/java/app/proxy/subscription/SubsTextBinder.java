/*
 * Feeds text from an input prompt into the subscription form: it fills urlInput, puts the cursor
 * at the end, and submits through addSubscription. Both listener interfaces do the same thing, and
 * nothing happens while urlInput is null.
 */
package app.proxy.subscription;

import com.quavolix.partner.subs.SubsActivity;

import app.transfer.MessageCallback;
import app.transfer.MessageListener;

public final class SubsTextBinder implements MessageListener, MessageCallback {
    public final SubsActivity activity;

    public SubsTextBinder(SubsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMessage(String text) {
        if (activity.urlInput != null) {
            activity.urlInput.setText(text);
            activity.urlInput.setSelection(text.length());
            activity.addSubscription();
        }
    }

    @Override
    public void report(String text) {
        if (activity.urlInput != null) {
            activity.urlInput.setText(text);
            activity.urlInput.setSelection(text.length());
            activity.addSubscription();
        }
    }
}
