// Stand-in for the Bukkit server API (org.bukkit.entity.HumanEntity): not the real server, see README.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.PlayerInventory;

/** A human-like entity with an inventory. */
public interface HumanEntity extends LivingEntity {

    /** @return the entity's inventory */
    PlayerInventory getInventory();

    /** @return the game mode */
    GameMode getGameMode();
}
