/*
 * Carries one owner object in a public final field to whatever code receives a CheckOwner.
 */
package callback;

/** Hands the update screen (owner) to the workers of a check; kind tells the callers apart. */
public final class CheckOwner {
    public final Object owner;

    public CheckOwner(Object owner, int kind) {
        this.owner = owner;
    }
}
