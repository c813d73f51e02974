// Stand-in for the Bukkit server API (org.bukkit.inventory.Inventory): not the real server, see README.
package org.bukkit.inventory;

/** A container of item stacks. */
public interface Inventory {

    /** @return the number of slots */
    int getSize();

    /** @return the item in the slot, or null */
    ItemStack getItem(int index);

    /** Puts an item in the slot (null empties it). */
    void setItem(int index, ItemStack item);

    /** @return a copy of all slots */
    ItemStack[] getContents();

    /** Replaces all slots. */
    void setContents(ItemStack[] items) throws IllegalArgumentException;

    /** Empties the inventory. */
    void clear();
}
