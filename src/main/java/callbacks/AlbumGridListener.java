/*
 * Subclass of EventOwner whose constructor passes the given owner straight to the EventOwner
 * constructor.
 */
package callbacks;

import app.events.EventOwner;

/** Listener of the album grid (kind 4): its owner is the AlbumActivity, whose grid clicks ClickHandler 0 handles. */
public final class AlbumGridListener extends EventOwner {
    public AlbumGridListener(Object owner, int kind) {
        super(owner);
    }
}
