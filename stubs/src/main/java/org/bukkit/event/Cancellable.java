// Stand-in for the Bukkit server API (org.bukkit.event.Cancellable): not the real server, see README.
package org.bukkit.event;

/** An event that can be cancelled. */
public interface Cancellable {

    /** @return whether the event is cancelled */
    boolean isCancelled();

    /** Cancels (or un-cancels) the event. */
    void setCancelled(boolean cancel);
}
