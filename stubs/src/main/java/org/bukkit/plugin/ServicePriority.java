// Stand-in for the Bukkit server API (org.bukkit.plugin.ServicePriority): not the real server, see README.
package org.bukkit.plugin;

/** Priority of a registered service provider. */
public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
