package kotlin.jvm.internal;

// Marker for functions that merely delegate to another function.
public interface f_2 {
    /**
     * Returns the r.a_2 that this function forwards its calls to.
     */
    r.a_2 getFunctionDelegate();
}
