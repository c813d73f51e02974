// Stand-in for the Bukkit server API (org.bukkit.plugin.EventExecutor): not the real server, see README.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** Runs an event on a listener. */
public interface EventExecutor {

    /** Runs the event; wraps failures in EventException. */
    void execute(Listener listener, Event event) throws EventException;
}
