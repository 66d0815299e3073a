package kotlin.jvm.internal;

import C.r_2;

public abstract class p_2 {
    // Checks that the supplied value can be treated as Function2.
    public static void a(Object obj) {
        // Null passes. Anything else must be an r.a_2 with arity 2. Arity comes from g_2 first,
        // then from marker interfaces: C.p_2 gives 2, and an unmatched type gives -1.
        if (obj != null && (!(obj instanceof r.a_2) || (obj instanceof g_2
                ? ((g_2) obj).getArity()
                : obj instanceof C.a_2
                        ? 0
                        : obj instanceof C.l_2
                                ? 1
                                : obj instanceof C.p_2
                                        ? 2
                                        : obj instanceof r_2
                                                ? 4
                                                : -1) != 2)) {
            String message = obj.getClass().getName().concat(" cannot be cast to kotlin.jvm.functions.Function2");
            ClassCastException exception = new ClassCastException(message);
            j_2.h(exception, p_2.class.getName());
            throw exception;
        }
    }
}
