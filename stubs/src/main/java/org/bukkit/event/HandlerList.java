// Stand-in for the Bukkit server API (org.bukkit.event.HandlerList): not the real server, see README.
package org.bukkit.event;

/** The handlers of one event type; the stand-in's plug-in manager keeps them itself. */
public class HandlerList {
}
