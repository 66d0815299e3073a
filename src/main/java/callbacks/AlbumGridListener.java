package callbacks;

import app.events.EventDispatcher;

/** Listener of the album grid (kind 4): its owner is the AlbumActivity, whose grid clicks ClickHandler 0 handles. */
public final class AlbumGridListener extends EventDispatcher {
    public AlbumGridListener(Object owner, int kind) {
        super(owner);
    }
}
