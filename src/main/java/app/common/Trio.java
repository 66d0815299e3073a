/*
 * Immutable triple of untyped values; the receiver casts each slot back to the type that was put
 * in.
 */
package app.common;

/** Three values handed on together: for the self-update dialog the tag, the release and its APK. */
public final class Trio {
    public final Object first;
    public final Object second;
    public final Object third;

    public Trio(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
