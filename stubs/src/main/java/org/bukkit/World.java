// Stand-in for the Bukkit server API (org.bukkit.World): not the real server, see README.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/** A world: blocks, chunks and entities. */
public interface World {

    /** @return the world's name */
    String getName();

    /** @return the block at the position */
    Block getBlockAt(int x, int y, int z);

    /** @return the block at the location */
    Block getBlockAt(Location location);

    /** @return all entities of the world */
    List<Entity> getEntities();

    /** @return the players in this world */
    List<Player> getPlayers();

    /** @return the entities inside the box of half sizes x, y, z around the location */
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    /** Spawns an entity of the type at the location. */
    Entity spawnEntity(Location location, EntityType type);

    /** @return the chunk at chunk coordinates x, z */
    Chunk getChunkAt(int x, int z);
}
