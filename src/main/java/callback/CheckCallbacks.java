package callback;

/** Hands the update screen (owner) to the workers of a check; kind tells the callers apart. */
public final class CheckCallbacks {
    public final Object owner;

    public CheckCallbacks(Object owner, int kind) {
        this.owner = owner;
    }
}
