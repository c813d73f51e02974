// Stand-in server implementation for tests and the start: not a real server, see README.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;

/**
 * A flat, empty world: every block is AIR until set. Entities (armor stands, dropped items) live
 * in a list; players are the server's online players standing in this world. Chunks are loaded
 * when first touched; {@link #unloadChunk} and {@link #loadChunk} simulate a chunk cycle.
 */
public class StandinWorld implements World {
    private final StandinServer server;
    private final String name;
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final List<StandinEntity> entities = new CopyOnWriteArrayList<>();
    private final Map<Long, StandinChunk> chunks = new ConcurrentHashMap<>();

    StandinWorld(StandinServer server, String name) {
        this.server = server;
        this.name = name;
    }

    private static long blockKey(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private static long chunkKey(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    @Override
    public String getName() {
        return name;
    }

    /** Sets the block type at a position (AIR clears it). */
    public void setBlock(int x, int y, int z, Material type) {
        if (type == null || type == Material.AIR) {
            blocks.remove(blockKey(x, y, z));
        } else {
            blocks.put(blockKey(x, y, z), type);
        }
    }

    Material typeAt(int x, int y, int z) {
        return blocks.getOrDefault(blockKey(x, y, z), Material.AIR);
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandinBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** The spawn point of the world (0.5, 64, 0.5). */
    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(getPlayers());
        return all;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> here = new ArrayList<>();
        for (StandinPlayer p : server.onlinePlayers()) {
            if (p.getWorld() == this) {
                here.add(p);
            }
        }
        return here;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            // Only the entity's position is tested, while Bukkit tests overlap of entity bounding
            // boxes with the box around the location.
            if (Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                    && Math.abs(l.getZ() - location.getZ()) <= z) {
                found.add(e);
            }
        }
        return found;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        // Only armor stands can be spawned here, while Bukkit spawns any spawnable type.
        if (type != EntityType.ARMOR_STAND) {
            throw new IllegalArgumentException("Cannot spawn an entity of type " + type + " this way");
        }
        StandinArmorStand stand = new StandinArmorStand(this, at(location));
        addEntity(stand);
        return stand;
    }

    /** Drops an item entity at the location (as the server does for drops). */
    public StandinItem dropItem(Location location, ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            throw new IllegalArgumentException("Cannot drop AIR");
        }
        StandinItem entity = new StandinItem(this, at(location), item.clone());
        addEntity(entity);
        return entity;
    }

    private Location at(Location location) {
        Location l = location.clone();
        l.setWorld(this);
        return l;
    }

    void addEntity(StandinEntity entity) {
        chunkOf(entity.getLocation());
        entities.add(entity);
    }

    void removeEntity(StandinEntity entity) {
        entities.remove(entity);
    }

    boolean contains(StandinEntity entity) {
        return entities.contains(entity);
    }

    private StandinChunk chunkOf(Location location) {
        return (StandinChunk) getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(chunkKey(x, z), k -> new StandinChunk(this, x, z));
    }

    /**
     * Unloads a chunk: its non-player entities leave the world (old references turn dead and
     * invalid, as on a real server) and are kept to come back on load.
     */
    public void unloadChunk(int cx, int cz) {
        StandinChunk chunk = (StandinChunk) getChunkAt(cx, cz);
        if (!chunk.isLoaded()) {
            return;
        }
        for (StandinEntity e : entities) {
            Location l = e.getLocation();
            if (l.getBlockX() >> 4 == cx && l.getBlockZ() >> 4 == cz) {
                entities.remove(e);
                chunk.stored.add(e.copy());
                e.unloaded();
            }
        }
        // No ChunkUnloadEvent is fired, while Bukkit fires one when a chunk unloads.
        chunk.loaded(false);
    }

    /**
     * Loads a chunk and fires ChunkLoadEvent (main thread). A loaded chunk is unloaded first, so
     * this always simulates a fresh load; stored entities return as new objects with the same ids.
     */
    public StandinChunk loadChunk(int cx, int cz) {
        server.checkMainThread("loadChunk");
        boolean isNew = !chunks.containsKey(chunkKey(cx, cz));
        StandinChunk chunk = (StandinChunk) getChunkAt(cx, cz);
        if (!isNew) {
            unloadChunk(cx, cz);
        }
        for (StandinEntity e : chunk.stored) {
            entities.add(e);
        }
        chunk.stored.clear();
        chunk.loaded(true);
        server.getPluginManager().callEvent(new ChunkLoadEvent(chunk, isNew));
        return chunk;
    }
}
