// Stand-in for the Bukkit server API (org.bukkit.event.EventException): not the real server, see README.
package org.bukkit.event;

/** Thrown when an event handler fails. */
public class EventException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Wraps the cause. */
    public EventException(Throwable cause) {
        super(cause);
    }
}
