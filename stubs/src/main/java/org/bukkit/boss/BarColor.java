// Stand-in for the Bukkit server API (org.bukkit.boss.BarColor): not the real server, see README.
package org.bukkit.boss;

/** The colours of a boss bar. */
public enum BarColor {
    /**
     * Bukkit has six more colours.
     */
    YELLOW
}
