/*
 * Hands any message it receives, from either the listener or the callback interface it implements,
 * to the push-install screen's startFromUrl, so text entered or received elsewhere is treated as a
 * URL to fetch.
 */
package app.apps;

import com.quavolix.partner.tools.PushInstallActivity;

import app.transfer.MessageCallback;
import app.transfer.MessageListener;

public final class ActivityMessageForwarder implements MessageListener, MessageCallback {

    public final PushInstallActivity activity;

    public ActivityMessageForwarder(PushInstallActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMessage(String message) {
        activity.startFromUrl(message);
    }

    @Override
    public final void report(String message) {
        activity.startFromUrl(message);
    }
}
