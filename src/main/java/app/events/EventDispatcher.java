package app.events;

/** Carries the object that handles the events; listeners read only {@code owner}. */
public class EventDispatcher {
    public final Object owner;

    public EventDispatcher(Object owner) {
        this.owner = owner;
    }
}
