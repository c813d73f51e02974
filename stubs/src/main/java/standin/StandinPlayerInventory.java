// Stand-in server implementation for tests and the start: not a real server, see README.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player's inventory as on a real server: 41 slots, 0-8 hotbar, 9-35 storage, 36-39 armor
 * (boots, leggings, chestplate, helmet), 40 off hand. Empty slots read as null; stored stacks are
 * copies of what was set, and getItem/getContents hand out the stored stacks themselves.
 */
public class StandinPlayerInventory implements PlayerInventory {
    /** Number of slots (storage + armor + off hand). */
    public static final int SIZE = 41;
    private static final int ARMOR = 36;
    private static final int OFF_HAND = 40;
    private final ItemStack[] slots = new ItemStack[SIZE];

    private static ItemStack stored(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item.clone();
    }

    private static ItemStack read(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item;
    }

    @Override
    public synchronized int getSize() {
        return SIZE;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        return read(slots[index]);
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = stored(item);
    }

    @Override
    public synchronized ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[SIZE];
        for (int i = 0; i < SIZE; i++) {
            out[i] = read(slots[i]);
        }
        return out;
    }

    @Override
    public synchronized void setContents(ItemStack[] items) throws IllegalArgumentException {
        if (items.length > SIZE) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + SIZE + " or less");
        }
        for (int i = 0; i < SIZE; i++) {
            slots[i] = i < items.length ? stored(items[i]) : null;
        }
    }

    @Override
    public synchronized void clear() {
        for (int i = 0; i < SIZE; i++) {
            slots[i] = null;
        }
    }

    @Override
    public synchronized ItemStack[] getArmorContents() {
        ItemStack[] out = new ItemStack[4];
        for (int i = 0; i < 4; i++) {
            out[i] = read(slots[ARMOR + i]);
        }
        return out;
    }

    @Override
    public synchronized void setArmorContents(ItemStack[] items) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (items.length > 4) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected 4 or less");
        }
        for (int i = 0; i < 4; i++) {
            slots[ARMOR + i] = i < items.length ? stored(items[i]) : null;
        }
    }

    @Override
    public synchronized ItemStack getItemInOffHand() {
        ItemStack item = read(slots[OFF_HAND]);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    @Override
    public synchronized void setItemInOffHand(ItemStack item) {
        slots[OFF_HAND] = stored(item);
    }

    @Override
    public synchronized void setHeldItemSlot(int slot) {
        // Only the range is checked here and the slot is not stored, unlike a real server, where
        // this changes the held hotbar slot.
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
    }
}
