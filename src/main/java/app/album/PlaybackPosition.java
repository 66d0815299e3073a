/*
 * Index and time pair; the default constructor sets index to -1.
 */
package app.album;

public final class PlaybackPosition {
    public int index;

    public long time;


    public PlaybackPosition() {
        index = -1;
    }

    // Leaves index at 0.
    public PlaybackPosition(int i) {
    }

}
