// Stand-in for the Bukkit server API (org.bukkit.boss.BarStyle): not the real server, see README.
package org.bukkit.boss;

/** The segmentations of a boss bar. */
public enum BarStyle {
    /**
     * Bukkit also has the segmented styles.
     */
    SOLID
}
