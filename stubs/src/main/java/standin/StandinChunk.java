// Stand-in server implementation for tests and the start: not a real server, see README.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/** A 16x16 column of a stand-in world; entities are found by their block position. */
public class StandinChunk implements Chunk {
    private final StandinWorld world;
    private final int x;
    private final int z;
    private volatile boolean loaded = true;
    /** Entities kept while the chunk is unloaded; they come back as new objects on load. */
    final List<StandinEntity> stored = new ArrayList<>();

    StandinChunk(StandinWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Entity[] getEntities() {
        if (!loaded) {
            return new Entity[0];
        }
        List<Entity> inside = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            if (e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z) {
                inside.add(e);
            }
        }
        return inside.toArray(new Entity[0]);
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    void loaded(boolean value) {
        loaded = value;
    }
}
