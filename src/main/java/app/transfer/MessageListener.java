/*
 * Callback for one received text; TransferState keeps the registered instance.
 */
package app.transfer;

/** 收到一段文字时的回调。 */
public interface MessageListener {
    void onMessage(String text);
}
