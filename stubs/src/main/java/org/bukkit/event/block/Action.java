// Stand-in for the Bukkit server API (org.bukkit.event.block.Action): not the real server, see README.
package org.bukkit.event.block;

/** What a player did in a PlayerInteractEvent. */
public enum Action {
    LEFT_CLICK_BLOCK,
    RIGHT_CLICK_BLOCK,
    LEFT_CLICK_AIR,
    RIGHT_CLICK_AIR,
    PHYSICAL
}
