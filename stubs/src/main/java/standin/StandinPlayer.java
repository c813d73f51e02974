// Stand-in server implementation for tests and the start: not a real server, see README.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;

/**
 * A connected player. Besides the API it has the harness actions a test or the start uses to act
 * as the player's client (moveTo, lookAt, chat, use, place, drop, dropFromInventory, fly, die,
 * respawn, quit); each fires the events a real server fires for that action. Actions must run on
 * the main thread.
 */
public class StandinPlayer extends StandinEntity implements Player {
    private static final double EYE_HEIGHT = 1.62;
    private final StandinServer server;
    private final String name;
    private final StandinPlayerInventory inventory = new StandinPlayerInventory();
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<String> sounds = Collections.synchronizedList(new ArrayList<>());
    /** Entity id -> plug-ins hiding that entity from this player. */
    private final Map<UUID, Set<Plugin>> hidden = new ConcurrentHashMap<>();
    private volatile boolean op;
    private volatile boolean online = true;
    private volatile boolean dead;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile int[] lookTarget;

    StandinPlayer(StandinServer server, String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.server = server;
        this.name = name;
    }

    /** The same player joining again: a new connection with this player's saved data. */
    StandinPlayer rejoin() {
        StandinPlayer again = new StandinPlayer(server, name, getLocation());
        again.inventory.setContents(inventory.getContents());
        again.permissions.addAll(permissions);
        again.op = op;
        return again;
    }

    @Override
    StandinEntity copy() {
        throw new UnsupportedOperationException("players do not unload with chunks");
    }

    // ---- harness: state -------------------------------------------------------------------

    /** Messages received so far, colour codes stripped. */
    public List<String> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    /** Forgets the received messages. */
    public void clearMessages() {
        messages.clear();
    }

    /** Sound keys played to this player so far. */
    public List<String> sounds() {
        synchronized (sounds) {
            return new ArrayList<>(sounds);
        }
    }

    /** Grants a permission. */
    public void addPermission(String permission) {
        permissions.add(permission.toLowerCase(Locale.ROOT));
    }

    /** Sets the op flag (ops have every permission). */
    public void setOp(boolean value) {
        this.op = value;
    }

    // ---- API ------------------------------------------------------------------------------

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        if (message == null || !online) {
            return;
        }
        for (String line : message.split("\n", -1)) {
            String plain = ChatColor.stripColor(line);
            messages.add(plain);
            if (server.echo) {
                server.print("[" + name + "] " + plain);
            }
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        if (permission == null) {
            return false;
        }
        if (permissions.contains(permission.toLowerCase(Locale.ROOT))) {
            return true;
        }
        return server.permissionDefault(permission, op);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isDead() {
        return dead || !online;
    }

    @Override
    public boolean isValid() {
        return online && !dead;
    }

    @Override
    public void remove() {
        // A player entity is not removed by plug-ins; quitting takes it away.
    }

    @Override
    public StandinPlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        if (!flight && flying) {
            flying = false;
        }
        this.allowFlight = flight;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        this.flying = value;
    }

    @Override
    public void setCollidable(boolean collidable) {
        // Players always collide in the stand-in.
    }

    @Override
    public boolean isGliding() {
        return false;
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        if (location == null || sound == null) {
            return;
        }
        sounds.add(sound);
        if (server.echo) {
            server.print("[" + name + "] (sound " + sound + ")");
        }
    }

    @Override
    public void updateInventory() {
        // Nothing to resend: the stand-in has no client.
    }

    /**
     * Only the block set with lookAt can be hit, unlike Bukkit, which traces along the view
     * direction through every block in range.
     */
    @Override
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        Block target = lookedAt(maxDistance);
        return target == null ? null : new RayTraceResult(target, faceTowardsEye(target));
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        return lookedAt(maxDistance);
    }

    /**
     * The transparent set is ignored in this stub. Bukkit looks through those materials and stops
     * at the first block of any other type.
     */
    @Override
    public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
        Block target = lookedAt(maxDistance);
        if (target != null) {
            return target;
        }
        // Nothing solid in range: the last (air) block of the line of sight
        Location eye = eyeLocation();
        double yaw = Math.toRadians(getLocation().getYaw());
        double pitch = Math.toRadians(getLocation().getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        return getWorld().getBlockAt(eye.clone().add(dx * maxDistance, dy * maxDistance, dz * maxDistance));
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        Set<Plugin> by = hidden.get(entity.getUniqueId());
        if (by != null) {
            by.remove(plugin);
            if (by.isEmpty()) {
                hidden.remove(entity.getUniqueId());
            }
        }
    }

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        if (entity == this) {
            return;
        }
        hidden.computeIfAbsent(entity.getUniqueId(), k -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    @Override
    public boolean canSee(Entity entity) {
        return !hidden.containsKey(entity.getUniqueId());
    }

    @Override
    public boolean teleport(Location target) {
        return teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    @Override
    public boolean teleport(Location target, PlayerTeleportEvent.TeleportCause cause) {
        if (target == null || target.getWorld() == null) {
            throw new IllegalArgumentException("location and its world cannot be null");
        }
        if (!online || dead) {
            return false;
        }
        server.checkMainThread("teleport");
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), target.clone(), cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        setLocation(event.getTo());
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandinPlayer && ((StandinPlayer) obj).getUniqueId().equals(getUniqueId());
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    // ---- harness: actions -----------------------------------------------------------------

    private boolean canAct() {
        server.checkMainThread("a player action");
        return online && !dead;
    }

    /**
     * Walks to the position: PlayerMoveEvent; unless cancelled the player moves, and standing on a
     * pressure plate then fires PlayerInteractEvent (PHYSICAL). Returns whether the player moved.
     */
    public boolean moveTo(double x, double y, double z) {
        if (!canAct()) {
            return false;
        }
        Location from = getLocation();
        Location to = new Location(getWorld(), x, y, z, from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(this, from, to);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        if (!getLocation().equals(from)) {
            // A handler teleported the player: as on a real server, that wins over the move
            return true;
        }
        setLocation(event.getTo());
        Block feet = getWorld().getBlockAt(getLocation());
        if (feet.getType().name().endsWith("_PRESSURE_PLATE")) {
            server.getPluginManager().callEvent(new PlayerInteractEvent(this, Action.PHYSICAL, null, feet, null));
        }
        return true;
    }

    /** Looks at the block at the position (yaw and pitch turn towards it). */
    public void lookAt(int x, int y, int z) {
        lookTarget = new int[] {x, y, z};
        Location eye = eyeLocation();
        double dx = x + 0.5 - eye.getX();
        double dy = y + 0.5 - eye.getY();
        double dz = z + 0.5 - eye.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        Location l = getLocation();
        l.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        l.setPitch((float) Math.toDegrees(-Math.atan2(dy, horizontal)));
        setLocation(l);
    }

    /** Stops looking at a particular block. */
    public void lookAway() {
        lookTarget = null;
    }

    private Location eyeLocation() {
        return getLocation().add(0, EYE_HEIGHT, 0);
    }

    /** The looked-at block when it is not AIR and its centre is within range of the eyes. */
    private Block lookedAt(double maxDistance) {
        int[] t = lookTarget;
        if (t == null) {
            return null;
        }
        Block block = getWorld().getBlockAt(t[0], t[1], t[2]);
        if (block.getType() == Material.AIR) {
            return null;
        }
        Location centre = new Location(getWorld(), t[0] + 0.5, t[1] + 0.5, t[2] + 0.5);
        return centre.distance(eyeLocation()) <= maxDistance ? block : null;
    }

    private BlockFace faceTowardsEye(Block block) {
        Location eye = eyeLocation();
        double dx = eye.getX() - (block.getX() + 0.5);
        double dy = eye.getY() - (block.getY() + 0.5);
        double dz = eye.getZ() - (block.getZ() + 0.5);
        double ax = Math.abs(dx);
        double ay = Math.abs(dy);
        double az = Math.abs(dz);
        if (ay >= ax && ay >= az) {
            return dy > 0 ? BlockFace.UP : BlockFace.DOWN;
        }
        if (ax >= az) {
            return dx > 0 ? BlockFace.EAST : BlockFace.WEST;
        }
        return dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    /**
     * Types a chat line: "/command" fires PlayerCommandPreprocessEvent and, unless cancelled, runs
     * the command as this player; other text is broadcast as chat.
     */
    public void chat(String line) {
        if (!online) {
            return;
        }
        server.checkMainThread("chat");
        if (line.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, line);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return;
            }
            String message = event.getMessage();
            server.runCommand(this, message.startsWith("/") ? message.substring(1) : message);
        } else {
            server.broadcastMessage("<" + name + "> " + line);
        }
    }

    /**
     * Selects a hotbar slot and clicks into the air with the item there: PlayerInteractEvent
     * RIGHT_CLICK_AIR or LEFT_CLICK_AIR. Returns whether the event was left uncancelled.
     */
    public boolean use(int slot, boolean rightClick) {
        if (!canAct()) {
            return false;
        }
        inventory.setHeldItemSlot(slot);
        ItemStack item = inventory.getItem(slot);
        PlayerInteractEvent event = new PlayerInteractEvent(this,
                rightClick ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR, item, null, null);
        server.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    /**
     * Places the block item of a hotbar slot. Looking at a block in reach (5): a
     * PlayerInteractEvent RIGHT_CLICK_BLOCK comes first (cancelled: nothing placed) and the block
     * goes on the face towards the player; otherwise it goes on the block in front of the feet.
     * Then BlockPlaceEvent; unless cancelled the block stays and one item is used (not in
     * creative). Returns whether the block was placed.
     */
    public boolean place(int slot) {
        if (!canAct()) {
            return false;
        }
        inventory.setHeldItemSlot(slot);
        ItemStack item = inventory.getItem(slot);
        if (item == null || !item.getType().isBlock()) {
            return false;
        }
        Block against = lookedAt(5);
        Block placed;
        if (against != null) {
            BlockFace face = faceTowardsEye(against);
            PlayerInteractEvent interact = new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK, item, against, face);
            server.getPluginManager().callEvent(interact);
            if (interact.isCancelled()) {
                return false;
            }
            placed = relative(against, face);
        } else {
            Location feet = getLocation();
            double yaw = Math.toRadians(feet.getYaw());
            int dx = (int) Math.round(-Math.sin(yaw));
            int dz = (int) Math.round(Math.cos(yaw));
            placed = getWorld().getBlockAt(feet.getBlockX() + dx, feet.getBlockY(), feet.getBlockZ() + dz);
            against = getWorld().getBlockAt(placed.getX(), placed.getY() - 1, placed.getZ());
        }
        if (placed.getType() != Material.AIR) {
            return false;
        }
        Material before = placed.getType();
        placed.setType(item.getType());
        BlockPlaceEvent event = new BlockPlaceEvent(placed, against, item, this, true);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            placed.setType(before);
            return false;
        }
        if (gameMode != GameMode.CREATIVE) {
            ItemStack current = inventory.getItem(slot);
            if (current != null) {
                if (current.getAmount() <= 1) {
                    inventory.setItem(slot, null);
                } else {
                    current.setAmount(current.getAmount() - 1);
                }
            }
        }
        return true;
    }

    private Block relative(Block block, BlockFace face) {
        int x = block.getX();
        int y = block.getY();
        int z = block.getZ();
        switch (face) {
            case UP: y++; break;
            case DOWN: y--; break;
            case EAST: x++; break;
            case WEST: x--; break;
            case SOUTH: z++; break;
            default: z--; break;
        }
        return getWorld().getBlockAt(x, y, z);
    }

    /**
     * Drops the whole stack of a slot (the drop key): PlayerDropItemEvent with the item entity;
     * unless cancelled the slot empties and the item entity stays in the world, otherwise the
     * stack goes back and the entity is removed. Returns the item entity left in the world, or null.
     */
    public StandinItem drop(int slot) {
        if (!canAct()) {
            return null;
        }
        ItemStack item = inventory.getItem(slot);
        if (item == null) {
            return null;
        }
        return dropAmount(slot, item.getAmount());
    }

    private StandinItem dropAmount(int slot, int amount) {
        ItemStack item = inventory.getItem(slot);
        ItemStack before = item.clone();
        ItemStack dropped = item.clone();
        dropped.setAmount(amount);
        if (amount >= item.getAmount()) {
            inventory.setItem(slot, null);
        } else {
            item.setAmount(item.getAmount() - amount);
        }
        StandinItem entity = getWorldImpl().dropItem(eyeLocation().add(0, -0.3, 0), dropped);
        PlayerDropItemEvent event = new PlayerDropItemEvent(this, entity);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            entity.remove();
            inventory.setItem(slot, before);
            return null;
        }
        return entity;
    }

    /**
     * Drops one item of a slot from the open inventory screen: InventoryClickEvent DROP_ONE_SLOT;
     * unless cancelled the drop goes on as with {@link #drop} (one item, PlayerDropItemEvent).
     * Returns the item entity left in the world, or null.
     */
    public StandinItem dropFromInventory(int slot) {
        if (!canAct()) {
            return null;
        }
        ItemStack item = inventory.getItem(slot);
        InventoryClickEvent event = new InventoryClickEvent(this, slot, InventoryAction.DROP_ONE_SLOT, item);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || item == null) {
            return null;
        }
        return dropAmount(slot, 1);
    }

    /**
     * Double-jumps to start flying: when flight is not allowed nothing happens (a real client
     * cannot); otherwise PlayerToggleFlightEvent and, unless cancelled, the player flies.
     */
    public boolean fly() {
        if (!canAct() || !allowFlight || flying) {
            return false;
        }
        PlayerToggleFlightEvent event = new PlayerToggleFlightEvent(this, true);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        flying = true;
        return true;
    }

    /**
     * Dies: PlayerDeathEvent with the inventory as drops; unless keepInventory the inventory is
     * emptied; the event's drops become item entities (as on a real server, also with
     * keepInventory). The player stays dead until {@link #respawn()}.
     */
    public void die() {
        if (!canAct()) {
            return;
        }
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) {
            if (item != null) {
                drops.add(item.clone());
            }
        }
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, 0, name + " died");
        server.getPluginManager().callEvent(event);
        dead = true;
        flying = false;
        if (!event.getKeepInventory()) {
            inventory.clear();
        }
        Location at = getLocation();
        for (ItemStack item : event.getDrops()) {
            if (item != null && item.getType() != Material.AIR) {
                getWorldImpl().dropItem(at, item);
            }
        }
        if (event.getDeathMessage() != null && !event.getDeathMessage().isEmpty()) {
            server.broadcastMessage(event.getDeathMessage());
        }
    }

    /** Respawns after death: PlayerRespawnEvent (world spawn by default); lands at its location. */
    public void respawn() {
        server.checkMainThread("respawn");
        if (!online || !dead) {
            return;
        }
        Location spawn = server.world().getSpawnLocation();
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, spawn, false);
        server.getPluginManager().callEvent(event);
        Location target = event.getRespawnLocation() != null ? event.getRespawnLocation() : spawn;
        setLocation(target);
        dead = false;
    }

    /** Leaves the server: PlayerQuitEvent, then offline. */
    public void quit() {
        server.checkMainThread("quit");
        if (!online) {
            return;
        }
        server.quit(this);
        online = false;
    }

    private StandinWorld getWorldImpl() {
        return (StandinWorld) getWorld();
    }
}
