package input;

/**
 * One key of the on-screen keyboard. code 1 marks a function key whose value names it (py, upper,
 * space, back, clear, cancel, ok); any other code is a key that types its value.
 */
public final class KeySpec {
    public final int code;
    public final String value;

    public KeySpec(int code, String value) {
        this.code = code;
        this.value = value;
    }
}
