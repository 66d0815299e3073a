/*
 * One-method interface through which the keyboard's caller gets the final text.
 */
package input;

/** Receives the text the keyboard returns when OK is pressed. */
public interface ResultCallback {
    void onMessage(String text);
}
