package stan.utils;

import java.util.Collections;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import stan.managers.ConfigManager;

/**
 * Utility class for managing the three parkour hotbar items.
 *
 * <p>Material, custom name, and slot for each item are read via
 * {@link ConfigManager}, falling back to built-in defaults. Every item also carries a reserved lore marker
 * {@code §6PK:§eXXXX}. {@link #identify(ItemStack)} additionally recognises items by
 * material and name keyword as a fallback.</p>
 *
 * <p>Default layout:</p>
 * <ul>
 *   <li>Slot 2: Teleport to last checkpoint (plate)</li>
 *   <li>Slot 3: Reset parkour (door)</li>
 *   <li>Slot 4: Cancel parkour (bed)</li>
 * </ul>
 */
public class ParkourItemUtil {

    /** Default hotbar slots if not configured. */
    private static final int DEF_SLOT_TELEPORT = 2;
    private static final int DEF_SLOT_RESET = 3;
    private static final int DEF_SLOT_CANCEL = 4;

    /** Lore marker prefix. */
    private static final String LORE_MARKER_PREFIX = "PK:";

    public enum ParkourItemType {
        TELEPORT,
        RESET,
        CANCEL
    }

    /** Resolved hotbar item metadata (from config or defaults). */
    private static class HotbarItem {
        final Material material;
        final String name;
        final int slot;
        final ParkourItemType type;

        HotbarItem(Material material, String name, int slot, ParkourItemType type) {
            this.material = material;
            this.name = name;
            this.slot = slot;
            this.type = type;
        }
    }

    // =================================================================================
    // Private helpers
    // =================================================================================

    private static HotbarItem load(String key, ParkourItemType type, Material defMat, String defName, int defSlot) {
        // ConfigManager may not be initialised yet; each field then falls back to its built-in
        // default, so items can still be built before config loads.
        ConfigManager cfg = ConfigManager.getInstance();
        Material mat = cfg != null ? cfg.getHotbarMaterial(key, defMat) : defMat;
        String name = cfg != null ? cfg.getHotbarName(key, defName) : defName;
        int slot = cfg != null ? cfg.getHotbarSlot(key, defSlot) : defSlot;
        return new HotbarItem(mat, name, slot, type);
    }

    /** Hard-coded lore marker for the given item type. */
    private static String hardcodedLore(ParkourItemType type) {
        // The lore marker is fixed per type and does not follow the configured name, so a renamed
        // item still carries the same marker.
        return switch (type) {
            case TELEPORT -> ChatColor.GOLD + LORE_MARKER_PREFIX + ChatColor.YELLOW + "TELEPORT";
            case RESET -> ChatColor.GOLD + LORE_MARKER_PREFIX + ChatColor.YELLOW + "RESET";
            default -> ChatColor.GOLD + LORE_MARKER_PREFIX + ChatColor.YELLOW + "CANCEL";
        };
    }

    private static ItemStack createItem(HotbarItem item) {
        ItemStack stack = new ItemStack(item.material, 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Utils.colorize(item.name));
            // Lore is replaced with a single marker line, so any lore on the stack is overwritten.
            meta.setLore(Collections.singletonList(hardcodedLore(item.type)));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Built fresh on every call, so config changes take effect on the next give, clear or identify
     * without a restart.
     */
    private static HotbarItem[] getItems() {
        return new HotbarItem[] {
            load("teleport", ParkourItemType.TELEPORT,
                    resolveMaterial("HEAVY_WEIGHTED_PRESSURE_PLATE", "IRON_PLATE"),
                    ChatColor.GREEN + "Teleport to Last Checkpoint", DEF_SLOT_TELEPORT),
            load("reset", ParkourItemType.RESET,
                    resolveMaterial("OAK_DOOR", "WOOD_DOOR"),
                    ChatColor.RED + "Reset", DEF_SLOT_RESET),
            load("cancel", ParkourItemType.CANCEL,
                    resolveMaterial("RED_BED", "BED"),
                    ChatColor.RED + "Cancel", DEF_SLOT_CANCEL)
        };
    }

    /**
     * Material names differ across server versions; the modern name is tried first, then the
     * legacy one, and STONE is used if neither exists, so item creation never throws here.
     */
    private static Material resolveMaterial(String modern, String legacy) {
        try {
            return Material.valueOf(modern);
        } catch (IllegalArgumentException ignored) {
            try {
                return Material.valueOf(legacy);
            } catch (IllegalArgumentException ignored2) {
                return Material.STONE; // safe fallback
            }
        }
    }

    // =================================================================================
    // Public API
    // =================================================================================

    public static void giveParkourItems(Player player) {
        // Clearing first removes copies the player moved to other slots, so a give never leaves
        // duplicates behind.
        clearParkourItems(player);
        for (HotbarItem item : getItems()) {
            player.getInventory().setItem(item.slot, createItem(item));
        }
    }

    public static void clearParkourItems(Player player) {
        // Clear at configured slots first
        for (HotbarItem item : getItems()) {
            player.getInventory().setItem(item.slot, null);
        }
        // Also scan the whole inventory for parkour items moved elsewhere
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (identify(stack) != null) {
                player.getInventory().setItem(i, null);
            }
        }
    }

    /**
     * Returns true if the given action matches the configured click type for the item.
     */
    public static boolean matchesClickType(ParkourItemType type, Action action) {
        // The config key is the lower-cased enum name, e.g. TELEPORT becomes "teleport", the same
        // key used in getItems().
        String key = type.name().toLowerCase();
        String clickType = ConfigManager.getInstance() != null
                ? ConfigManager.getInstance().getHotbarClickType(key)
                : "RIGHT_CLICK";

        boolean isRight = action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
        boolean isLeft = action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;

        return switch (clickType) {
            case "LEFT_CLICK" -> isLeft;
            case "BOTH" -> isRight || isLeft;
            // Physical and other non-click actions never match any setting.
            default -> isRight; // RIGHT_CLICK and any unknown value
        };
    }

    public static ParkourItemType identify(ItemStack item) {
        // Plain items with no meta can never be parkour items, so they are rejected before any
        // config lookup.
        if (item == null || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;

        // The lore marker does not follow the configured name or material, so items given before
        // a config change are still recognised.
        if (meta.hasLore()) {
            for (ParkourItemType type : ParkourItemType.values()) {
                if (meta.getLore().contains(hardcodedLore(type))) return type;
            }
        }

        String displayName = meta.getDisplayName();
        // Fast path: exact match against configured items
        for (HotbarItem hi : getItems()) {
            // The configured name is colorized the same way as in createItem(), so a stack made by
            // createItem() with unchanged config matches exactly.
            if (item.getType() == hi.material && displayName != null
                    && displayName.equals(Utils.colorize(hi.name))) {
                return hi.type;
            }
        }

        // Fallback: identification by type + keyword
        String stripped = ChatColor.stripColor(displayName);
        String lower = stripped != null ? stripped.toLowerCase() : "";
        String typeName = item.getType().name();

        if (("HEAVY_WEIGHTED_PRESSURE_PLATE".equals(typeName) || "IRON_PLATE".equals(typeName)) && lower.contains("teleport")) {
            return ParkourItemType.TELEPORT;
        }
        if (("OAK_DOOR".equals(typeName) || "WOOD_DOOR".equals(typeName)) && lower.contains("reset")) {
            return ParkourItemType.RESET;
        }
        if (("RED_BED".equals(typeName) || "BED".equals(typeName)) && lower.contains("cancel")) {
            return ParkourItemType.CANCEL;
        }

        return null;
    }
}
