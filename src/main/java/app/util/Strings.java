/*
 * Joins three strings in order with the + operator, so a null part becomes the text "null".
 */
package app.util;

/** Outlined string joins. */
public abstract class Strings {
    public static String concat(String a, String b, String c) {
        return a + b + c;
    }
}
