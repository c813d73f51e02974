// Stand-in for the Bukkit server API (org.bukkit.inventory.meta.ItemMeta): not the real server, see README.
package org.bukkit.inventory.meta;

import java.util.List;

/** The metadata of an item stack: display name and lore. */
public interface ItemMeta extends Cloneable {

    /** @return whether a display name is set */
    boolean hasDisplayName();

    /** @return the display name */
    String getDisplayName();

    /** Sets the display name (null clears it). */
    void setDisplayName(String name);

    /** @return whether lore is set */
    boolean hasLore();

    /** @return a copy of the lore, or null when none is set */
    List<String> getLore();

    /** Sets the lore (null clears it). */
    void setLore(List<String> lore);

    /** @return a copy */
    ItemMeta clone();
}
