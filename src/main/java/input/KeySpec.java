/*
 * Immutable description of a single key, built from a type and one string.
 */
package input;

/**
 * One key of the on-screen keyboard. type 1 marks a function key named by code (py, upper, space,
 * back, clear, cancel, ok); any other type is a key that types its text. value is the one of the
 * two that a press acts on.
 */
public final class KeySpec {
    public final int type;
    public final String code;
    public final String text;
    public final String value;

    public KeySpec(int type, String value) {
        this.type = type;
        // code and text exclude each other: KeySpec(1, "ok") has code "ok" and text null, and
        // KeySpec(0, "a") is the reverse.
        this.code = type == 1 ? value : null;
        this.text = type == 1 ? null : value;
        this.value = value;
    }
}
