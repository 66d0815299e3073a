/*
 * Static key tables: rows[layout][row][key], with the layout order matching labels, plus one
 * shared bottom row of function keys.
 */
package input;

/** The three key layouts (letters, symbols, web address parts) and the function row. */
public final class KeyLayouts {
    public static final String[] labels = {"字母", "符号", "网址"};

    public static final KeySpec[][][] rows = {
            {keys("1 2 3 4 5 6 7 8 9 0"), keys("q w e r t y u i o p"), keys("a s d f g h j k l -"), keys("z x c v b n m . / @")},
            {keys(": / . - _ ? = & % #"), keys("@ ~ ! * ( ) + , ; '"), keys("[ ] { } < > | \\ ^ $"), keys("\" ` 0 1 2 3 4 5 6 7")},
            {keys("http:// https:// www. .com .cn .net .org"), keys(":80 :8080 /api/ /sub ?token= &"), keys("192.168. 10.0. 127.0.0.1 .local"), keys(".m3u .txt .yaml .json")},
    };

    /**
     * Every key here is type 1, so its string is a code and not typed text.
     */
    public static final KeySpec[] bottom = {
            new KeySpec(1, "py"), new KeySpec(1, "upper"), new KeySpec(1, "space"), new KeySpec(1, "back"),
            new KeySpec(1, "clear"), new KeySpec(1, "cancel"), new KeySpec(1, "ok"),
    };

    private static KeySpec[] keys(String spaced) {
        String[] values = spaced.split(" ");
        KeySpec[] keys = new KeySpec[values.length];
        for (int i = 0; i < values.length; i++) keys[i] = new KeySpec(0, values[i]);
        return keys;
    }
}
