/*
 * Wraps one object reference, fixed at construction, for event listeners to reach.
 */
package app.events;

/** Carries the object that handles the events; listeners read only {@code owner}. */
public class EventOwner {
    public final Object owner;

    public EventOwner(Object owner) {
        this.owner = owner;
    }
}
