// Stand-in for the Bukkit server API (org.bukkit.event.Event): not the real server, see README.
package org.bukkit.event;

/** Something that happened on the server, dispatched to listeners by the plug-in manager. */
public abstract class Event {

    /**
     * Unlike Bukkit, this stub does not require subclasses to provide getHandlers().
     */
    private final boolean async;
    private String name;

    /** A synchronous event. */
    public Event() {
        this(false);
    }

    /** An event that is asynchronous when the flag is set. */
    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    /** @return the event's name (its simple class name) */
    public String getEventName() {
        if (name == null) {
            name = getClass().getSimpleName();
        }
        return name;
    }

    /** @return whether the event fires off the main thread */
    public final boolean isAsynchronous() {
        return async;
    }
}
