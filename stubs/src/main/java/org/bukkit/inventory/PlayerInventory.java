// Stand-in for the Bukkit server API (org.bukkit.inventory.PlayerInventory): not the real server, see README.
package org.bukkit.inventory;

/** A player's inventory: storage, armor and off hand. */
public interface PlayerInventory extends Inventory {

    /** @return the four armor slots */
    ItemStack[] getArmorContents();

    /** Replaces the armor slots. */
    void setArmorContents(ItemStack[] items);

    /** @return the item in the off hand */
    ItemStack getItemInOffHand();

    /** Puts an item in the off hand. */
    void setItemInOffHand(ItemStack item);

    /** Selects a hotbar slot (0-8). */
    void setHeldItemSlot(int slot);
}
