// Stand-in for the Bukkit server API (org.bukkit.event.Listener): not the real server, see README.
package org.bukkit.event;

/** Marker of classes holding event handlers. */
public interface Listener {
}
