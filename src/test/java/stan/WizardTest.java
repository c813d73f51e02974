/*
 * Tests the parkour creation wizard: an admin names a parkour, stands on plates to set its start,
 * end and checkpoints, and confirms each step with hotbar items or a finish command. The result
 * must appear in parkours.yml and be playable by another player. Every plate step and item use
 * goes through then(), because the wizard ignores repeats within 500 ms. Helpers place the three
 * plates at x0, x0 + 2 and x0 + 4, so several parkours can share one world. The cancel tests check
 * that the admin's own items come back and that nothing is saved.
 */
package stan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

class WizardTest extends PluginTestBase {

    /** Waits past the wizard's 500 ms plate/item debounce after an action. */
    private void then(Runnable action) {
        action.run();
        // Eleven ticks of 50 ms are 550 ms, just past the 500 ms debounce.
        server.ticks(11);
    }

    private void assertItem(StandinPlayer player, int slot, Material type, String name) {
        ItemStack item = player.getInventory().getItem(slot);
        // The type is compared null-safely first, so an empty slot fails here before getItemMeta
        // is reached.
        assertEquals(type, item == null ? null : item.getType(), "slot " + slot);
        assertEquals(name, ChatColor.stripColor(item.getItemMeta().getDisplayName()));
    }

    /** Starts the wizard and runs steps 1-3 on plates at x0 (start), x0 + 2 (checkpoint), x0 + 4 (end). */
    private void wizardToStep4(StandinPlayer admin, String name, int x0) {
        // Light plates mark the start and end and a heavy plate the checkpoint, the plate type
        // step 3 accepts.
        world.setBlock(x0, 64, ROW, Material.LIGHT_WEIGHTED_PRESSURE_PLATE);
        world.setBlock(x0 + 2, 64, ROW, Material.HEAVY_WEIGHTED_PRESSURE_PLATE);
        world.setBlock(x0 + 4, 64, ROW, Material.LIGHT_WEIGHTED_PRESSURE_PLATE);
        admin.chat("/parkour wizard " + name + " start");
        assertTrue(received(admin, "Parkour Creation Wizard Started"));
        // Only slots 0 and 8 hold wizard items at first; slot 1 stays empty until step 3.
        assertItem(admin, 0, Material.STONE, "Confirm Step");
        assertItem(admin, 8, Material.COAL_ORE, "Cancel Wizard");
        assertNull(admin.getInventory().getItem(1));

        then(() -> step(admin, x0));
        // The reported Y is 65, one above the plate at 64.
        assertTrue(received(admin, "START location set at X: " + x0 + ", Y: 65, Z: " + ROW));
        then(() -> admin.use(0, true));
        assertTrue(received(admin, "Step 2/4"));
        then(() -> step(admin, x0 + 4));
        assertTrue(received(admin, "END location set at X: " + (x0 + 4)));
        then(() -> admin.use(0, true));
        assertTrue(received(admin, "Step 3/4"));
        // Step 3 adds the add and done items in slots 1 and 2.
        assertItem(admin, 1, Material.IRON_INGOT, "Add Checkpoint");
        assertItem(admin, 2, Material.GOLD_ORE, "Checkpoints Done");
        then(() -> step(admin, x0 + 2));
        assertTrue(received(admin, "Checkpoint #1 added!"));
        // Cleared so the totals below come from this confirmation alone.
        admin.clearMessages();
        then(() -> admin.use(2, true));
        assertTrue(received(admin, "Checkpoints configured!"));
        assertTrue(received(admin, "Total checkpoints: 1"));
    }

    private void assertSavedAndPlayable(String name, int x0) {
        YamlConfiguration saved = yaml("parkours.yml");
        String path = "parkours." + name;
        // Saved coordinates are block centres, x0 + 0.5 for the start, and the reset location
        // defaults to the start.
        assertEquals(x0 + 0.5, saved.getDouble(path + ".start.x"), path);
        assertEquals(x0 + 4.5, saved.getDouble(path + ".end.x"), path);
        assertEquals(x0 + 0.5, saved.getDouble(path + ".reset.x"), path);
        assertEquals(1, saved.getMapList(path + ".checkpoints").size(), path);
        // Read through Number so an integer or a double stored in the map compares alike.
        assertEquals(x0 + 2.5, ((Number) saved.getMapList(path + ".checkpoints").get(0).get("x")).doubleValue());

        // Reuses Runner when already online, so a second call does not join another player.
        StandinPlayer runner = server.player("Runner") != null ? server.player("Runner") : server.join("Runner");
        step(runner, x0);
        step(runner, x0 + 2);
        step(runner, x0 + 4);
        // A new parkour has no record, so its first finish always says NEW RECORD.
        assertTrue(received(runner, "NEW RECORD! You finished " + name + " in "), runner.messages().toString());
    }

    @Test
    void j3_wizardBuildsParkourFinishedByConfirmItemOrByFinishCommand() {
        StandinPlayer admin = op("Wiz");
        // The diamonds check that the wizard hands back the admin's own items.
        admin.getInventory().setItem(5, new ItemStack(Material.DIAMOND, 3));
        wizardToStep4(admin, "alpha", 0);
        then(() -> admin.use(0, true)); // step 5 finalizes
        assertTrue(received(admin, "Parkour 'alpha' created successfully!"));
        assertNull(admin.getInventory().getItem(0), "wizard items are taken back");
        assertNull(admin.getInventory().getItem(8));
        assertEquals(new ItemStack(Material.DIAMOND, 3), admin.getInventory().getItem(5), "own items given back");
        assertSavedAndPlayable("alpha", 0);

        wizardToStep4(admin, "beta", 10);
        // The finish command stands in for the step-4 confirm.
        admin.chat("/parkour wizard beta finish");
        assertTrue(received(admin, "Parkour 'beta' created successfully!"));
        assertSavedAndPlayable("beta", 10);

        admin.clearMessages();
        // An existing name is refused before the wizard starts.
        admin.chat("/parkour wizard alpha start");
        assertTrue(received(admin, "Parkour 'alpha' already exists!"));
        assertFalse(admin.messages().stream().anyMatch(m -> m.contains("Wizard Started")));
    }

    @Test
    void j3_wizardCancelByItemOrCommandDiscardsParkour() {
        StandinPlayer admin = op("Wiz");
        admin.getInventory().setItem(5, new ItemStack(Material.DIAMOND, 3));
        world.setBlock(0, 64, ROW, Material.LIGHT_WEIGHTED_PRESSURE_PLATE);
        // The first pass cancels with the item in slot 8, the second with the command.
        for (boolean byItem : new boolean[] {true, false}) {
            admin.clearMessages();
            admin.chat("/parkour wizard gamma start");
            assertTrue(received(admin, "Parkour Creation Wizard Started"), admin.messages().toString());
            then(() -> step(admin, 0));
            assertTrue(received(admin, "START location set"));
            if (byItem) {
                then(() -> admin.use(8, true));
            } else {
                admin.chat("/parkour wizard gamma cancel");
            }
            assertTrue(received(admin, "Wizard cancelled. Parkour discarded."));
            assertEquals(new ItemStack(Material.DIAMOND, 3), admin.getInventory().getItem(5), "own items given back");
            assertFalse(yaml("parkours.yml").contains("parkours.gamma"));
            // Moves the admin off the start plate so the next pass steps onto it anew.
            admin.moveTo(0.5, 64, 2.5);
        }
        // Discarded: the name is free again, and the old start plate starts nothing
        admin.clearMessages();
        admin.chat("/parkour wizard gamma start");
        assertTrue(received(admin, "Parkour Creation Wizard Started"));
        // This run never sets a start, so the plate at x 0 belongs to no saved parkour when the
        // runner steps on it.
        admin.chat("/parkour wizard gamma cancel");
        StandinPlayer runner = server.join("Runner");
        step(runner, 0);
        // Two ticks give any start message time to arrive.
        server.ticks(2);
        assertFalse(runner.messages().stream().anyMatch(m -> m.contains("started")), runner.messages().toString());
    }

    @Test
    void j3_wizardRefusesConfirmWithoutStartAndGoldPlateAsCheckpoint() {
        StandinPlayer admin = op("Wiz");
        // All three plates are light, so the one at x 2 is the wrong type for a checkpoint.
        for (int x : new int[] {0, 2, 4}) {
            world.setBlock(x, 64, ROW, Material.LIGHT_WEIGHTED_PRESSURE_PLATE);
        }
        admin.chat("/parkour wizard delta start");
        // Confirming before any start is set is refused.
        then(() -> admin.use(0, true));
        assertTrue(received(admin, "Start location not set!"), admin.messages().toString());
        then(() -> step(admin, 0));
        then(() -> admin.use(0, true));
        then(() -> step(admin, 4));
        then(() -> admin.use(0, true));
        assertTrue(received(admin, "Step 3/4"), admin.messages().toString());
        then(() -> step(admin, 2));
        assertTrue(received(admin, "You must stand on an IRON pressure plate!"), admin.messages().toString());
        then(() -> admin.use(2, true));
        // Finishing checkpoints with none added is accepted and reports a total of 0.
        assertTrue(received(admin, "Total checkpoints: 0"), admin.messages().toString());
        admin.chat("/parkour wizard delta cancel");
    }
}
