/*
 * Wrapper holding one KeyboardDialog; it is the type that KeyboardSupport.activeKeyboard stores.
 */
package input;

/** Ties the candidate bar and the dictionary loader to the keyboard that is open. */
public final class KeyboardHandle {
    public final KeyboardDialog keyboard;

    public KeyboardHandle(KeyboardDialog keyboard) {
        this.keyboard = keyboard;
    }
}
