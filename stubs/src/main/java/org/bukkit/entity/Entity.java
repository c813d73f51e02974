// Stand-in for the Bukkit server API (org.bukkit.entity.Entity): not the real server, see README.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent;

/** An entity of a world. */
public interface Entity extends Nameable {

    /** @return the entity's unique id */
    UUID getUniqueId();

    /** @return a copy of the entity's location */
    Location getLocation();

    /** @return the entity's world */
    World getWorld();

    /** Removes the entity from its world. */
    void remove();

    /** @return whether the entity is dead (or removed) */
    boolean isDead();

    /** @return whether the entity is alive and in a world */
    boolean isValid();

    /** Moves the entity; returns whether it moved. */
    boolean teleport(Location location);

    /** Moves the entity with the given cause; returns whether it moved. */
    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    /** @return the entity's scoreboard tags (a live set) */
    Set<String> getScoreboardTags();

    /** Adds a scoreboard tag; returns whether it was added. */
    boolean addScoreboardTag(String tag);

    /** Sets whether the custom name is shown. */
    void setCustomNameVisible(boolean flag);

    /** @return whether the custom name is shown */
    boolean isCustomNameVisible();

    /** Sets whether the entity can take damage. */
    void setInvulnerable(boolean flag);

    /** Sets whether gravity applies. */
    void setGravity(boolean gravity);

    /** @return whether gravity applies */
    boolean hasGravity();
}
