// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.event;

import java.util.List;

/**
 * An event: listeners are kept in registration order, and {@link #invoker()} returns one object
 * of the callback type that calls them all (how the results combine is decided per event by the
 * factory that made it).
 */
public abstract class Event<T> {
    /** The current combined invoker; rebuilt on each registration. */
    protected volatile T invoker;

    /** Returns the combined invoker that the host calls to fire the event. */
    public final T invoker() {
        return invoker;
    }

    /** Adds a listener after those already registered. */
    public abstract void register(T listener);

    /** The listeners in the order they were registered (a copy). */
    public abstract List<T> listeners();
}
