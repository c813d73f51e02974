// Stand-in for the Bukkit server API (org.bukkit.plugin.PluginManager): not the real server, see README.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Manages plug-ins and event dispatch. */
public interface PluginManager {

    /** Registers all @EventHandler methods of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Registers one executor for an event class. */
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin);

    /** Calls an event on all its handlers. */
    void callEvent(Event event) throws IllegalStateException;

    /** @return the plug-in with that name, or null */
    Plugin getPlugin(String name);

    /** @return all plug-ins */
    Plugin[] getPlugins();

    /** Enables a plug-in. */
    void enablePlugin(Plugin plugin);

    /** Disables a plug-in. */
    void disablePlugin(Plugin plugin);
}
