// Stand-in for the Bukkit server API (org.bukkit.entity.Item): not the real server, see README.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A dropped item lying in a world. */
public interface Item extends Entity {

    /** @return the item stack */
    ItemStack getItemStack();
}
