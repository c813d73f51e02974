// Stand-in for the Bukkit server API (org.bukkit.event.inventory.InventoryAction): not the real server, see README.
package org.bukkit.event.inventory;

/** What an inventory click does. */
public enum InventoryAction {
    /**
     * These are two of Bukkit's many click actions.
     */
    DROP_ALL_SLOT,
    DROP_ONE_SLOT
}
