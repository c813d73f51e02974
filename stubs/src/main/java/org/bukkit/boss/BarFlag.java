// Stand-in for the Bukkit server API (org.bukkit.boss.BarFlag): not the real server, see README.
package org.bukkit.boss;

/** Extra effects of a boss bar. */
public enum BarFlag {
}
