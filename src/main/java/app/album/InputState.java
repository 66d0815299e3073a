/*
 * Plain mutable holder for a text, a count and a position.
 */
package app.album;

public final class InputState {
    public String text;

    public int count;

    public int position;

}
