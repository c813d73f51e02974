// Stand-in for the Bukkit server API (org.bukkit.event.world.ChunkLoadEvent): not the real server, see README.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

/** A chunk was loaded. */
public class ChunkLoadEvent extends Event {

    private final Chunk chunk;

    /**
     * newChunk is ignored; Bukkit keeps it for isNewChunk().
     */
    public ChunkLoadEvent(Chunk chunk, boolean newChunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
