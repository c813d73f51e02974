// Stand-in for the Bukkit server API (org.bukkit.entity.Player): not the real server, see README.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;

/** A connected player. */
public interface Player extends HumanEntity, CommandSender {

    /** @return whether the player is online */
    boolean isOnline();

    /** @return whether the player may fly */
    boolean getAllowFlight();

    /** Sets whether the player may fly. */
    void setAllowFlight(boolean flight);

    /** @return whether the player is flying */
    boolean isFlying();

    /** Sets whether the player is flying. */
    void setFlying(boolean value);

    /** Plays a sound (by key) to the player. */
    void playSound(Location location, String sound, float volume, float pitch);

    /** Resends the inventory to the client. */
    void updateInventory();

    /** @return the first block hit along the line of sight within the distance, or null */
    RayTraceResult rayTraceBlocks(double maxDistance);

    /** @return the targeted non-air block within the distance, or null */
    Block getTargetBlockExact(int maxDistance);

    /** @return the targeted block (transparent materials skipped; AIR when none) */
    Block getTargetBlock(Set<Material> transparent, int maxDistance);

    /** Shows a hidden entity again for the plug-in. */
    void showEntity(Plugin plugin, Entity entity);

    /** Hides an entity from this player for the plug-in. */
    void hideEntity(Plugin plugin, Entity entity);

    /** @return whether the player can see the entity */
    boolean canSee(Entity entity);
}
