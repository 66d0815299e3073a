package kotlin.jvm.internal;

/**
 * a() returns a Class; implementers also count as G.d.
 */
public interface c extends G.d {
    Class a();
}
