// Stand-in for the Bukkit server API (org.bukkit.inventory.ItemFactory): not the real server, see README.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** Creates item metadata. */
public interface ItemFactory {

    /** @return fresh metadata for the material, or null for AIR */
    ItemMeta getItemMeta(Material material);
}
