// Stand-in for the Bukkit server API (org.bukkit.GameMode): not the real server, see README.
package org.bukkit;

/** The game modes of a player. */
public enum GameMode {
    /**
     * Bukkit also has ADVENTURE.
     */
    CREATIVE,
    SURVIVAL,
    SPECTATOR
}
