package callbacks;

import app.events.EventDispatcher;

/** (owner, kind) dispatcher; kind 4 is the album grid, whose clicks ClickHandler 0 handles. */
public final class Address extends EventDispatcher {
    public Address(Object owner, int kind) {
        super(owner);
    }
}
