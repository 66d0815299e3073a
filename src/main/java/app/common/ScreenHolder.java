/*
 * Keeps a fixed reference to a screen so a background worker can call back into it.
 */
package app.common;

/**
 * Holder that hands a screen to the workers that report back to it. kind tells the callers apart
 * (8 the cleaner's delete run, 3 the network check).
 */
public final class ScreenHolder {
    public final Object target;

    public ScreenHolder(Object target, int kind) {
        this.target = target;
    }
}
