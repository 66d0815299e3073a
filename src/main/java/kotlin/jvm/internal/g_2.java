package kotlin.jvm.internal;

// Marks function-like values that report their arity.
public interface g_2 extends r.a_2 {
    /**
     * p_2.a uses this arity before any interface-based arity guess.
     */
    int getArity();
}
