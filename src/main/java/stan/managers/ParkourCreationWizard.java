/*
 * Runs a per-player, step-by-step flow that builds a parkour course. Players stand on gold plates
 * to set the start and end, stand on iron plates to add checkpoints, then confirm to save.
 * Sessions live in a UUID-keyed map on a singleton created on first use. Each session holds the
 * current step, the chosen locations, the Parkour fetched from ParkourManager when the start is
 * placed, and the inventory taken away for the wizard items. Each setter only works on its own
 * step, and nextStep moves the step forward; on step 5 it finalizes, which saves, rebuilds
 * holograms through HologramManager, gives the inventory back and drops the session. cancelSession
 * gives the inventory back and deletes the parkour by name.
 */
package stan.managers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import stan.models.Checkpoint;
import stan.models.Parkour;

public class ParkourCreationWizard {
    /**
     * Created by the first getInstance call and shared afterwards, so every caller sees the same
     * sessions map.
     */
    private static ParkourCreationWizard instance;
    /**
     * A key here is what makes isInWizard true and what lets giveNavigationItems clear the
     * inventory; entries leave only through finalizeParkour or cancelSession.
     */
    private final Map<UUID, WizardSession> sessions = new HashMap<>();

    private ParkourCreationWizard() {
    }

    public static ParkourCreationWizard getInstance() {
        if (instance == null) {
            instance = new ParkourCreationWizard();
        }
        return instance;
    }

    /**
     * Refuses blank names and names ParkourManager already knows, and sends a chat message instead
     * of starting a session.
     */
    public void startSession(Player player, String parkourName) {
        if (parkourName == null || parkourName.trim().isEmpty()) {
            player.sendMessage("§cParkour name cannot be empty!");
            return;
        }

        if (ParkourManager.getInstance().getParkour(parkourName) != null) {
            player.sendMessage("§cParkour '" + parkourName + "' already exists!");
            return;
        }

        UUID playerId = player.getUniqueId();
        // put replaces any session this player already had, so starting again begins over at step
        // 1. The inventory the wizard items replace is kept for the session's end; starting again
        // keeps the first copy.
        WizardSession previous = sessions.put(playerId, new WizardSession(player, parkourName));
        sessions.get(playerId).savedInventory = previous != null ? previous.savedInventory : player.getInventory().getContents();
        
        player.sendMessage("§a§lParkour Creation Wizard Started");
        player.sendMessage("§eStep 1/4: Stand on the GOLD plate and right-click to set START");
        giveNavigationItems(player);
    }

    public void nextStep(Player player) {
        WizardSession session = sessions.get(player.getUniqueId());
        if (session == null) return;
        // Steps 1 and 2 are confirmed only once their plate is set; the start creates the parkour
        // that the later steps fill.
        if (session.step == 1 && session.startLocation == null || session.step == 2 && session.endLocation == null) {
            player.sendMessage(session.step == 1 ? "§cStart location not set!" : "§cEnd location not set!");
            return;
        }

        // Example: from step 4 this becomes 5, and the switch below hands the session to
        // finalizeParkour.
        session.step++;
        
        switch (session.step) {
            case 2:
                player.sendMessage("§a✓ Start set!");
                player.sendMessage("§eStep 2/4: Stand on the GOLD plate and right-click to set END");
                break;
            case 3:
                player.sendMessage("§a✓ End set!");
                player.sendMessage("§eStep 3/4: Stand on IRON plates and right-click to add CHECKPOINTS (Min 0)");
                player.sendMessage("§9Left-click with CHECKPOINT ITEM when done with checkpoints");
                break;
            case 4:
                player.sendMessage("§a✓ Checkpoints configured!");
                player.sendMessage("§eStep 4/4: Final configuration - Choose options below");
                showConfigurationOptions(player, session);
                break;
            case 5:
                finalizeParkour(player, session);
                break;
        }
        
        // After a successful finalize the session is gone, so this call leaves the given-back
        // inventory as it is.
        giveNavigationItems(player);
    }

    public boolean setStart(Player player, Block block) {
        WizardSession session = sessions.get(player.getUniqueId());
        if (session == null) return false;
        if (session.step != 1) {
            player.sendMessage("§cYou're not on step 1!");
            return false;
        }
        
        if (!isGoldPlate(block)) {
            player.sendMessage("§cYou must stand on a GOLD pressure plate!");
            return false;
        }

        // Centres the point on the plate's block and lifts it one block: a plate block at (10, 64,
        // -3) gives (10.5, 65, -2.5). The player's yaw is kept and the pitch is levelled.
        session.startLocation = block.getLocation().add(0.5, 1.0, 0.5);
        session.startLocation.setYaw(player.getLocation().getYaw());
        session.startLocation.setPitch(0);
        
        // Create parkour if it's the first step
        session.parkour = ParkourManager.getInstance().getOrCreateParkour(session.parkourName);
        session.parkour.setStartLocation(session.startLocation);
        
        player.sendMessage("§a✓ START location set at " + formatLocation(session.startLocation));
        player.sendMessage("§eRight-click with CONFIRM ITEM to proceed");
        return true;
    }

    public boolean setEnd(Player player, Block block) {
        WizardSession session = sessions.get(player.getUniqueId());
        if (session == null) return false;
        if (session.step != 2) {
            player.sendMessage("§cYou're not on step 2!");
            return false;
        }
        
        if (!isGoldPlate(block)) {
            player.sendMessage("§cYou must stand on a GOLD pressure plate!");
            return false;
        }

        Location blockLoc = block.getLocation().add(0.5, 1.0, 0.5);
        blockLoc.setYaw(player.getLocation().getYaw());
        blockLoc.setPitch(0);
        
        // Compared by world and block coordinates, so a different yaw on the same block still
        // counts as the same spot.
        if (session.startLocation != null && isSameLocation(session.startLocation, blockLoc)) {
            player.sendMessage("§cEnd location cannot be the same as start!");
            return false;
        }

        session.endLocation = blockLoc;
        // parkour is non-null here because step 2 is only reached after setStart succeeded on step
        // 1.
        session.parkour.setEndLocation(session.endLocation);
        
        player.sendMessage("§a✓ END location set at " + formatLocation(session.endLocation));
        player.sendMessage("§eRight-click with CONFIRM ITEM to proceed");
        return true;
    }

    public boolean addCheckpoint(Player player, Block block) {
        WizardSession session = sessions.get(player.getUniqueId());
        if (session == null) return false;
        if (session.step != 3) {
            player.sendMessage("§cYou're not on checkpoint setup step!");
            return false;
        }
        
        if (!isIronPlate(block)) {
            player.sendMessage("§cYou must stand on an IRON pressure plate!");
            return false;
        }

        Location checkpointLoc = block.getLocation().add(0.5, 1.0, 0.5);
        checkpointLoc.setYaw(player.getLocation().getYaw());
        checkpointLoc.setPitch(0);
        
        // Rejects a second checkpoint on a block that already has one; points inside one block
        // count as equal.
        for (Checkpoint cp : session.parkour.getCheckpoints()) {
            if (isSameLocation(cp.getLocation(), checkpointLoc)) {
                player.sendMessage("§cCheckpoint already exists at this location!");
                return false;
            }
        }

        // Order is the zero-based index taken from the current count, and the player sees it
        // one-based. Example: with 2 checkpoints already present, order is 2 and the message says
        // "#3".
        int order = session.parkour.getCheckpoints().size();
        Checkpoint checkpoint = new Checkpoint(checkpointLoc, order);
        session.parkour.addCheckpoint(checkpoint);
        
        player.sendMessage("§a✓ Checkpoint #" + (order + 1) + " added!");
        player.sendMessage("§7Current checkpoints: " + (order + 1));
        player.sendMessage("§eRight-click with CHECKPOINT ITEM to add more, or LEFT-CLICK when done");
        return true;
    }

    public void finishCheckpoints(Player player) {
        WizardSession session = sessions.get(player.getUniqueId());
        if (session == null) return;
        if (session.step != 3) {
            player.sendMessage("§cYou're not on checkpoint setup step!");
            return;
        }
        
        player.sendMessage("§a✓ Checkpoint setup complete!");
        player.sendMessage("§7Total checkpoints: " + session.parkour.getCheckpoints().size());
        
        // Default hologram text for start, end and checkpoints
        if (session.parkour.getStartHologram().getLines().isEmpty()) {
            session.parkour.getStartHologram().addLine("§e§lStart");
            session.parkour.getStartHologram().addLine("§b" + session.parkourName);
        }
        
        if (session.parkour.getEndHologram().getLines().isEmpty()) {
            session.parkour.getEndHologram().addLine("§e§lFinish");
            session.parkour.getEndHologram().addLine("§b" + session.parkourName);
        }
        
        // Default hologram text for each checkpoint
        for (int i = 0; i < session.parkour.getCheckpoints().size(); i++) {
            session.parkour.getCheckpointHologram(i).addLine("§e§lCheckpoint");
            session.parkour.getCheckpointHologram(i).addLine("§b#" + (i + 1));
        }
        
        // Advances to step 4, which prints the final options and refreshes the items.
        nextStep(player);
    }

    private void showConfigurationOptions(Player player, WizardSession session) {
        player.sendMessage("§6=== Final Configuration ===");
        // Only prints command hints; the commands that handle them are not part of this class.
        player.sendMessage("§e/parkour wizard " + session.parkourName + " finish - Complete setup");
        player.sendMessage("§e/parkour wizard " + session.parkourName + " cancel - Discard changes");
        player.sendMessage("§7Optional: Set reset location with /parkour setreset " + session.parkourName);
    }

    /**
     * Reached from nextStep on step 5. Both locations are checked again before anything is
     * written.
     */
    public void finalizeParkour(Player player, WizardSession session) {
        if (session.startLocation == null) {
            player.sendMessage("§cStart location not set!");
            return;
        }
        if (session.endLocation == null) {
            player.sendMessage("§cEnd location not set!");
            return;
        }

        // The reset point defaults to the start; the hint in showConfigurationOptions suggests it
        // can be changed later.
        session.parkour.setResetLocation(session.startLocation);
        
        // Saved before the holograms are rebuilt, so the stored data includes the reset location
        // and checkpoints set during the run.
        ParkourManager.getInstance().saveParkours();

        // Remove the old holograms and create new ones
        HologramManager.getInstance().removeParkourHolograms(session.parkourName);
        // Old holograms for this name are removed first so that repeated creation does not leave
        // duplicates in the world.
        HologramManager.getInstance().createParkourHolograms(session.parkour);
        
        player.sendMessage("§a§l✓ Parkour '" + session.parkourName + "' created successfully!");
        player.sendMessage("§7Start: " + formatLocation(session.startLocation));
        player.sendMessage("§7End: " + formatLocation(session.endLocation));
        player.sendMessage("§7Checkpoints: " + session.parkour.getCheckpoints().size());
        
        // The inventory is given back before the session is removed; the nextStep call that
        // follows then finds no session and leaves it untouched.
        player.getInventory().setContents(session.savedInventory);
        sessions.remove(player.getUniqueId());
    }

    public void cancelSession(Player player) {
        // Removing first means a player with no session gets no message and no inventory change.
        WizardSession session = sessions.remove(player.getUniqueId());
        if (session != null) {
            player.getInventory().setContents(session.savedInventory);
            // Deletes by name, so the parkour created by setStart in this run is discarded along
            // with its start, end and checkpoints.
            ParkourManager.getInstance().deleteParkour(session.parkourName);
            player.sendMessage("§cWizard cancelled. Parkour discarded.");
        }
    }

    public WizardSession getSession(UUID playerId) {
        return sessions.get(playerId);
    }

    public boolean isInWizard(UUID playerId) {
        return sessions.containsKey(playerId);
    }

    private void giveNavigationItems(Player player) {
        // The whole inventory is wiped only while a session exists; it was kept at its start.
        WizardSession session = sessions.get(player.getUniqueId());
        if (session == null) return;
        // Wizard items replace everything. Slot 0 is confirm, slot 8 is cancel, and slots 1 and 2
        // are filled only on step 3.
        player.getInventory().clear();

        ItemStack confirm = createNamedItem(Material.STONE, "§a§lConfirm Step");
        player.getInventory().setItem(0, confirm);

        if (session.step == 3) {
            ItemStack checkpointItem = createNamedItem(Material.IRON_INGOT, "§e§lAdd Checkpoint");
            player.getInventory().setItem(1, checkpointItem);
            
            ItemStack doneItem = createNamedItem(Material.GOLD_ORE, "§a§lCheckpoints Done");
            player.getInventory().setItem(2, doneItem);
        }

        ItemStack cancel = createNamedItem(Material.COAL_ORE, "§c§lCancel Wizard");
        player.getInventory().setItem(8, cancel);
    }

    private ItemStack createNamedItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        // If the item has no meta, it is returned without a display name.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }

    private boolean isGoldPlate(Block block) {
        if (block == null) return false;
        String typeName = block.getType().name();
        // Matched on the enum name as a string, so either name is accepted without referring to a
        // Material constant.
        return "GOLD_PLATE".equals(typeName) || "LIGHT_WEIGHTED_PRESSURE_PLATE".equals(typeName);
    }

    private boolean isIronPlate(Block block) {
        if (block == null) return false;
        String typeName = block.getType().name();
        return typeName.equals("IRON_PLATE") || 
               typeName.equals("IRON_PRESSURE_PLATE") ||
               typeName.equals("HEAVY_WEIGHTED_PRESSURE_PLATE");
    }

    private boolean isSameLocation(Location loc1, Location loc2) {
        if (loc1 == null || loc2 == null) return false;
        // Worlds are compared by reference, and coordinates by block, so only the block position
        // matters.
        return loc1.getWorld() == loc2.getWorld() &&
               loc1.getBlockX() == loc2.getBlockX() &&
               loc1.getBlockY() == loc2.getBlockY() &&
               loc1.getBlockZ() == loc2.getBlockZ();
    }

    private String formatLocation(Location loc) {
        // Shows block coordinates only; world, yaw and the half-block offset are dropped.
        return String.format("X: %d, Y: %d, Z: %d", 
            loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    /**
     * Mutable state for one wizard run. step runs from 1 to 5, parkour is set once the start is
     * placed, and savedInventory holds what the player had before the wizard items.
     */
    public static class WizardSession {
        public Player player;
        public String parkourName;
        public Parkour parkour;
        public Location startLocation;
        public Location endLocation;
        /**
         * 1 is start, 2 is end, 3 is checkpoints, 4 is final options, and reaching 5 triggers
         * finalizeParkour.
         */
        public int step = 1;
        /**
         * Filled by startSession right after construction and written back to the player on finish
         * or cancel.
         */
        public ItemStack[] savedInventory;

        public WizardSession(Player player, String parkourName) {
            this.player = player;
            this.parkourName = parkourName;
        }
    }
}
