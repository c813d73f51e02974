// Stand-in for the Bukkit server API (org.bukkit.event.world.ChunkLoadEvent): not the real server, see README.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.Event;

/** A chunk was loaded. */
public class ChunkLoadEvent extends Event {

    private final Chunk chunk;
    private final boolean newChunk;

    public ChunkLoadEvent(Chunk chunk, boolean newChunk) {
        this.chunk = chunk;
        this.newChunk = newChunk;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public World getWorld() {
        return chunk.getWorld();
    }

    /** @return whether the chunk was just generated */
    public boolean isNewChunk() {
        return newChunk;
    }
}
