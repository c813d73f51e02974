// Stand-in for the Bukkit server API (org.bukkit.Chunk): not the real server, see README.
package org.bukkit;

import org.bukkit.entity.Entity;

/** A 16x16 column of a world. */
public interface Chunk {

    /** @return the chunk x coordinate */
    int getX();

    /** @return the chunk z coordinate */
    int getZ();

    /** @return the world of the chunk */
    World getWorld();

    /** @return the entities in the chunk */
    Entity[] getEntities();

    /** @return whether the chunk is loaded */
    boolean isLoaded();
}
