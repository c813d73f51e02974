/*
 * Tracks one player's run: the course name, the current checkpoint with a history of the
 * checkpoints reached, the start time, and a snapshot of inventory, armor, off-hand and flight
 * settings. saveInventoryState takes the snapshot. restoreInventoryState writes it back at once,
 * and restoreInventoryStateDelayed does so one tick later; both then clear it. reset drops the
 * snapshot without restoring it. A run is in progress exactly while currentParkour is non-null.
 * The off-hand helpers catch NoSuchMethodError, so the class still runs on servers whose API has
 * no off-hand slot.
 */
package stan.models;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import stan.ParkourPro;

public class ParkourPlayer {
    private final UUID uuid;
    private String currentParkour;
    /**
     * -1 means no checkpoint has been reached yet; reset sets it back to -1.
     */
    private int currentCheckpoint;
    private Location lastCheckpointLocation;
    /**
     * Epoch milliseconds from System.currentTimeMillis; 0 means the timer has not started.
     */
    private long startTime;
    private Location lastLocation;
    private boolean flying;

    // Saved state while playing
    private ItemStack[] savedInventory;
    /**
     * Null means nothing was saved. saveInventoryState sets this together with the other saved
     * fields, and clearSavedState nulls them all together.
     */
    private ItemStack savedOffhand;
    private ItemStack[] savedArmor;
    private boolean savedAllowFlight;
    private boolean savedFlying;
    // Tracks a death on a parkour that still awaits its respawn handling
    private boolean deathRespawnPending;

    // Checkpoint history for undo/bed functionality
    private List<Integer> checkpointHistory;

    // Time of the last bed click
    private long lastBedClickTime;

    // Safe accessor for off-hand slot to remain compatible with older APIs
    private void setOffhandSafe(Player player, ItemStack item) {
        try {
            // Throws NoSuchMethodError on servers without an off-hand slot
            player.getInventory().setItemInOffHand(item);
        } catch (NoSuchMethodError ignored) {
            // Silently ignore on older server versions where off-hand slot does not exist
        }
    }

    public ParkourPlayer(UUID uuid) {
        this.uuid = uuid;
        this.currentParkour = null;
        this.currentCheckpoint = -1;
        this.lastCheckpointLocation = null;
        this.startTime = 0;
        this.lastLocation = null;
        this.flying = false;
        this.savedInventory = null;
        this.savedOffhand = null;
        this.savedArmor = null;
        this.savedAllowFlight = false;
        this.savedFlying = false;
        this.deathRespawnPending = false;

        this.checkpointHistory = new ArrayList<>();

        this.lastBedClickTime = 0;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getCurrentParkour() {
        return currentParkour;
    }

    public void setCurrentParkour(String parkourName) {
        this.currentParkour = parkourName;
    }

    public boolean isInParkour() {
        return currentParkour != null;
    }

    public int getCurrentCheckpoint() {
        return currentCheckpoint;
    }

    public void setCurrentCheckpoint(int checkpoint) {
        this.currentCheckpoint = checkpoint;
        // Appends even when the value repeats, so the history can hold entries such as 1, 1, 2.
        checkpointHistory.add(checkpoint);
    }

    public List<Integer> getCheckpointHistory() {
        return new ArrayList<>(checkpointHistory);
    }

    public long getLastBedClickTime() {
        return lastBedClickTime;
    }

    public void setLastBedClickTime(long time) {
        this.lastBedClickTime = time;
    }

    public Location getLastCheckpointLocation() {
        return lastCheckpointLocation != null ? lastCheckpointLocation.clone() : null;
    }

    public void setLastCheckpointLocation(Location location) {
        this.lastCheckpointLocation = location;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long time) {
        this.startTime = time;
    }

    public long getElapsedTime() {
        if (startTime == 0)
            return 0;
        // Before the timer starts this returns 0; for example, a run started at 10000 and read at
        // 12500 gives 2500 ms.
        return System.currentTimeMillis() - startTime;
    }

    public Location getLastLocation() {
        return lastLocation != null ? lastLocation.clone() : null;
    }

    public void setLastLocation(Location location) {
        this.lastLocation = location;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    public boolean isDeathRespawnPending() {
        return deathRespawnPending;
    }

    public void setDeathRespawnPending(boolean deathRespawnPending) {
        this.deathRespawnPending = deathRespawnPending;
    }

    /**
     * Returns to the not-playing state without touching the player. The saved snapshot is
     * discarded, not restored, so call a restore method first if the items should come back.
     */
    public void reset() {
        this.currentParkour = null;
        this.currentCheckpoint = -1;
        this.lastCheckpointLocation = null;
        this.startTime = 0;
        this.lastLocation = null;
        this.flying = false;
        this.deathRespawnPending = false;

        this.checkpointHistory.clear();

        this.lastBedClickTime = 0;

        // Clear saved inventory state when resetting
        clearSavedState();
    }

    // Inventory save/restore helpers
    public void saveInventoryState(Player player) {
        // Copy contents
        ItemStack[] contents = player.getInventory().getContents();
        // clone makes a shallow copy of the array; the ItemStack entries inside it are not copied.
        this.savedInventory = contents != null ? contents.clone() : new ItemStack[0];
        this.savedArmor = player.getInventory().getArmorContents();
        this.savedOffhand = getOffhandSafe(player); // Off-hand may not exist on older versions
        this.savedAllowFlight = player.getAllowFlight();
        this.savedFlying = player.isFlying();
    }

    public void restoreInventoryState(Player player) {
        // Restore contents
        if (savedInventory != null) {
            ItemStack[] current = player.getInventory().getContents();
            // normalize sizes
            if (current.length == savedInventory.length) {
                player.getInventory().setContents(savedInventory);
            } else {
                // Copy into the current contents, as far as both reach
                System.arraycopy(savedInventory, 0, current, 0, Math.min(savedInventory.length, current.length));
                player.getInventory().setContents(current);
            }
        }
        if (savedArmor != null) {
            player.getInventory().setArmorContents(savedArmor);
        }
        // Restore off-hand safely
        if (savedOffhand != null) {
            setOffhandSafe(player, savedOffhand);
        }
        player.updateInventory();

        // Restore movement modes
        player.setAllowFlight(savedAllowFlight);
        // Flying is switched on only when both saved flags are true, so flight is never enabled
        // without being allowed.
        player.setFlying(savedFlying && savedAllowFlight);

        // Clear saved state
        clearSavedState();
    }

    /**
     * Restore inventory state one tick later.
     */
    public void restoreInventoryStateDelayed(Player player) {
        // Capture fields in local copies for closure safety
        final ItemStack[] invCopy = savedInventory != null ? savedInventory.clone() : null;
        final ItemStack[] armorCopy = savedArmor != null ? savedArmor.clone() : null;
        final ItemStack offhandCopy = savedOffhand != null ? savedOffhand.clone() : null;
        final boolean allowFlightCopy = savedAllowFlight;
        final boolean flyingCopy = savedFlying;

        // Runs one tick later on the main thread. The copies taken above keep the snapshot even
        // though clearSavedState, called right after scheduling, empties the fields at once.
        Bukkit.getScheduler().runTaskLater(ParkourPro.getInstance(), () -> {
            // Restore on main thread. A player who left meanwhile gets the state back on the next
            // join.
            if (!player.isOnline()) {
                // If the player went offline before the tick, the snapshot is written back into
                // the fields, so hasSavedInventoryState reports it and a later restore can still
                // use it.
                savedInventory = invCopy;
                savedArmor = armorCopy;
                savedOffhand = offhandCopy;
                savedAllowFlight = allowFlightCopy;
                savedFlying = flyingCopy;
                return;
            }
            if (invCopy != null) {
                ItemStack[] current = player.getInventory().getContents();
                if (current.length == invCopy.length) {
                    player.getInventory().setContents(invCopy);
                } else {
                    System.arraycopy(invCopy, 0, current, 0, Math.min(invCopy.length, current.length));
                    player.getInventory().setContents(current);
                }
            }
            if (armorCopy != null) {
                player.getInventory().setArmorContents(armorCopy);
            }
            if (offhandCopy != null) {
                setOffhandSafe(player, offhandCopy);
            }
            player.updateInventory();
            player.setAllowFlight(allowFlightCopy);
            player.setFlying(flyingCopy && allowFlightCopy);
        }, 1L); // Delay by 1 tick

        // Clear saved state immediately
        clearSavedState();
    }

    public boolean hasSavedInventoryState() {
        // True if anything other than the flight flags was saved; an empty contents array on its
        // own counts as nothing saved.
        return (savedInventory != null && savedInventory.length > 0) || savedArmor != null || savedOffhand != null;
    }

    private void clearSavedState() {
        this.savedInventory = null;
        this.savedOffhand = null;
        this.savedArmor = null;
        this.savedAllowFlight = false;
        this.savedFlying = false;
    }

    // Safe reader for off-hand item
    private ItemStack getOffhandSafe(Player player) {
        try {
            return player.getInventory().getItemInOffHand();
        } catch (NoSuchMethodError ignored) {
        }
        return null;
    }

    /**
     * Undo the last checkpoint, returning to the previous one.
     */
    public boolean undoCheckpoint() {
        // Needs at least two entries: the newest is dropped and the one before it becomes current.
        // For example, history 0, 1, 2 becomes 0, 1 with checkpoint 1. lastCheckpointLocation is
        // not changed here.
        if (checkpointHistory.size() < 2)
            return false;

        checkpointHistory.remove(checkpointHistory.size() - 1);

        int prevCheckpoint = checkpointHistory.get(checkpointHistory.size() - 1);

        currentCheckpoint = prevCheckpoint;

        return true;
    }

}
