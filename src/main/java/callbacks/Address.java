package callbacks;

import app.events.EventOwner;

/** (owner, kind) dispatcher; kind 4 is the album grid, whose clicks ClickHandler 0 handles. */
public final class Address extends EventOwner {
    public Address(Object owner, int kind) {
        super(owner);
    }
}
