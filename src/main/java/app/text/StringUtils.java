/*
 * Concatenation helpers grouped by argument shape; within each group the methods give identical
 * results and differ only in name. String-returning methods build a new String, and
 * StringBuilder-returning ones hand back a fresh builder. The methods that take sb append to and
 * change the caller's builder before returning its text.
 */
package app.text;

/**
 * Small concatenation helpers ("sb + n + s" = the builder, then the number, then the suffix).
 * Methods that return a StringBuilder leave it open for further appends.
 */
public final class StringUtils {
    private StringUtils() {
    }

    // ---- a + b ----

    public static String concat(String a, String b) {
        // A null argument becomes the text null: concat(null, "x") gives "nullx".
        return a + b;
    }

    /** prefix + code, e.g. concat(404, "http ") gives "http 404". */
    public static String concat(int code, String prefix) {
        return prefix + code;
    }

    /**
     * new StringBuilder(null) throws NullPointerException, unlike builder, whose append turns null
     * into the text null.
     */
    public static StringBuilder builderOf(String a) {
        return new StringBuilder(a);
    }

    public static StringBuilder builder(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static StringBuilder appendText(String a, String b) {
        // appendText, pairBuilder, concatToBuilder, startWithSeparator and newBuilder all return
        // builder(a, b); none of them adds a separator.
        return builder(a, b);
    }

    public static StringBuilder pairBuilder(String a, String b) {
        return builder(a, b);
    }

    public static StringBuilder concatToBuilder(String a, String b) {
        return builder(a, b);
    }

    public static StringBuilder startWithSeparator(String a, String b) {
        return builder(a, b);
    }

    public static StringBuilder newBuilder(String a, String b) {
        return builder(a, b);
    }

    // ---- a + b + c ----

    public static StringBuilder builderOf(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    public static StringBuilder tripleBuilder(String a, String b, String c) {
        return builderOf(a, b, c);
    }

    public static String wrap(String prefix, String middle, String suffix) {
        return prefix + middle + suffix;
    }

    // ---- prefix + n + suffix ----

    public static String wrap(int n, String prefix, String suffix) {
        // The number goes between the two strings: wrap(3, "(", ")") gives "(3)".
        return prefix + n + suffix;
    }

    public static String wrapNumber(int n, String prefix, String suffix) {
        return wrap(n, prefix, suffix);
    }

    public static String countText(int n, String prefix, String suffix) {
        return wrap(n, prefix, suffix);
    }

    public static StringBuilder formatPercent(int n, String prefix, String suffix) {
        // Adds no percent sign itself: formatPercent(50, "", "%") gives a builder holding 50%.
        // startBuilder returns the same.
        return new StringBuilder().append(prefix).append(n).append(suffix);
    }

    public static StringBuilder startBuilder(int n, String prefix, String separator) {
        return formatPercent(n, prefix, separator);
    }

    public static String formatCount(int n, String prefix) {
        // Same result as concat(n, prefix): formatCount(7, "x") gives "x7".
        return prefix + n;
    }

    // ---- sb + n + suffix ----

    public static String appendNumberAndSuffix(StringBuilder sb, String suffix, int n) {
        // Appends n before suffix despite the parameter order, and the text stays in sb. With sb
        // holding "total ", suffix " files" and n 3, the result is "total 3 files" and sb keeps
        // it.
        return sb.append(n).append(suffix).toString();
    }

    public static String numberWithSuffix(StringBuilder sb, String suffix, int n) {
        return appendNumberAndSuffix(sb, suffix, n);
    }

    public static String formatCountLine(StringBuilder sb, String suffix, int n) {
        return appendNumberAndSuffix(sb, suffix, n);
    }

    public static String concatCount(StringBuilder sb, String suffix, int n) {
        return appendNumberAndSuffix(sb, suffix, n);
    }

    public static String appendIntAndBuild(StringBuilder sb, String suffix, int n) {
        return appendNumberAndSuffix(sb, suffix, n);
    }

    // ---- sb + a + b ----

    public static String buildFileName(StringBuilder sb, String a, String b) {
        // Same side effect on sb: with sb "IMG_", a "001" and b ".jpg" the result is
        // "IMG_001.jpg". joinParts and appendToString delegate here.
        return sb.append(a).append(b).toString();
    }

    public static String joinParts(StringBuilder sb, String a, String b) {
        return buildFileName(sb, a, b);
    }

    public static String appendToString(StringBuilder sb, String a, String b) {
        return buildFileName(sb, a, b);
    }
}
