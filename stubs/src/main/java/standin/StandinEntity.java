// Stand-in server implementation for tests and the start: not a real server, see README.
package standin;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent;

/** Common state of stand-in entities: id, location, tags, custom name and flags. */
public abstract class StandinEntity implements Entity {
    private final UUID uuid;
    private volatile Location location;
    private final Set<String> tags = new CopyOnWriteArraySet<>();
    private volatile String customName;
    private volatile boolean customNameVisible;
    private volatile boolean invulnerable;
    private volatile boolean gravity = true;
    private volatile boolean removed;

    protected StandinEntity(UUID uuid, Location location) {
        this.uuid = uuid;
        this.location = location.clone();
    }

    /** Copies the common state of another entity (same id), used when a chunk loads again. */
    protected StandinEntity(StandinEntity from) {
        this(from.uuid, from.location);
        tags.addAll(from.tags);
        customName = from.customName;
        customNameVisible = from.customNameVisible;
        invulnerable = from.invulnerable;
        gravity = from.gravity;
    }

    /** A new object for the same entity (same id and state), as after a chunk reload. */
    abstract StandinEntity copy();

    /** Marks this object as gone because its chunk unloaded. */
    void unloaded() {
        removed = true;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    /** Sets the location without events. */
    protected void setLocation(Location location) {
        this.location = location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public void remove() {
        removed = true;
        World world = getWorld();
        if (world instanceof StandinWorld) {
            ((StandinWorld) world).removeEntity(this);
        }
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public boolean isValid() {
        return !isDead() && getWorld() instanceof StandinWorld && ((StandinWorld) getWorld()).contains(this);
    }

    @Override
    public boolean teleport(Location target) {
        return teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    @Override
    public boolean teleport(Location target, PlayerTeleportEvent.TeleportCause cause) {
        // In this stub, a null target or a target without a world makes the call return false,
        // while Bukkit's entity teleport throws on a null location instead.
        if (removed || target == null || target.getWorld() == null) {
            return false;
        }
        World old = getWorld();
        if (old != target.getWorld() && old instanceof StandinWorld && target.getWorld() instanceof StandinWorld) {
            ((StandinWorld) old).removeEntity(this);
            setLocation(target);
            ((StandinWorld) target.getWorld()).addEntity(this);
        } else {
            setLocation(target);
        }
        return true;
    }

    @Override
    public Set<String> getScoreboardTags() {
        return tags;
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        if (tags.size() >= 1024) {
            return false;
        }
        return tags.add(tag);
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        this.customName = name;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        this.customNameVisible = flag;
    }

    @Override
    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        this.invulnerable = flag;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public boolean hasGravity() {
        return gravity;
    }
}
