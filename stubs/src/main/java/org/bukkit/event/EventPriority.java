// Stand-in for the Bukkit server API (org.bukkit.event.EventPriority): not the real server, see README.
package org.bukkit.event;

/** Order in which event handlers run: LOWEST first, MONITOR last. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
