/*
 * Checks the protections the plug-in applies during a parkour run: flight, over-long moves,
 * teleport causes, the fallback Y level, death and respawn, parkour items, and quitting. Most
 * tests start from runnerAtCheckpoint, which builds course "c" and walks a runner through start
 * and the checkpoint at x = 2. It also stores the admin in a field that setReset needs. Each reset
 * is checked by exact coordinates through assertAt: CHECKPOINT while only a checkpoint exists,
 * RESET once setReset has set a reset location.
 */
package stan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/** J7: run safety (PlayerListener). */
class RunSafetyTest extends PluginTestBase {
    /** Where a runner lands on the first checkpoint plate (x = 2): block centre, one up. */
    static final double[] CHECKPOINT = {2.5, 65, ROW + 0.5};
    /** Where the reset location is set in the tests that use one. */
    static final double[] RESET = {-3.5, 64, ROW + 0.5};

    /**
     * Assigned by runnerAtCheckpoint or by the test itself; setReset and later admin commands need
     * it set first.
     */
    StandinPlayer admin;

    /** Course "c" with one checkpoint; the runner starts and reaches the checkpoint. */
    StandinPlayer runnerAtCheckpoint() {
        admin = op("Admin");
        buildCourse(admin, "c", 1);
        // Moves the admin to z = 0, off the plate row at z = ROW.
        admin.moveTo(0.5, 64, 0.5);
        StandinPlayer runner = server.join("Runner");
        step(runner, 0);
        step(runner, 2);
        // The checkpoint message shows the run started and the checkpoint was stored, giving later
        // resets their target.
        assertTrue(received(runner, "Checkpoint"), runner.messages().toString());
        // Cleared so that later hasMessage checks see only messages sent after this point.
        runner.clearMessages();
        return runner;
    }

    void setReset() {
        admin.moveTo(RESET[0], RESET[1], RESET[2]);
        admin.chat("/parkour setreset c");
    }

    void assertAt(StandinPlayer player, double[] at) {
        assertAt(player, at[0], at[1], at[2]);
    }

    boolean hasMessage(StandinPlayer player, String text) {
        return player.messages().stream().anyMatch(m -> m.contains(text));
    }

    long droppedItems() {
        // Counts Item entities, that is, item stacks lying in the world.
        return world.getEntities().stream().filter(e -> e instanceof Item).count();
    }

    @Test
    void j7_flightIsRefusedAndAFlyingMoveResetsToCheckpoint() {
        StandinPlayer runner = runnerAtCheckpoint();

        runner.setAllowFlight(true);
        // fly() returns false because the toggle into flight was cancelled.
        assertFalse(runner.fly(), "double-jump to fly must be cancelled during a run");
        assertFalse(runner.isFlying());
        assertFalse(runner.getAllowFlight(), "allow-flight is revoked");

        // Flight granted by something else: the next move resets once to the checkpoint.
        runner.setAllowFlight(true);
        runner.setFlying(true);
        // Any flying move triggers the reset, which lands at CHECKPOINT: the block centre of the
        // plate at x = 2, one block up.
        runner.moveTo(3.5, 66, ROW + 2.5);
        assertAt(runner, CHECKPOINT);
        assertTrue(hasMessage(runner, "Flying detected!"), runner.messages().toString());
    }

    @Test
    void j7_tooFastMoveResetsToCheckpointThenToReset() {
        StandinPlayer runner = runnerAtCheckpoint();

        // 10 blocks in one move is within the threshold.
        runner.moveTo(2.5, 64, ROW + 10.5);
        assertAt(runner, new double[] {2.5, 64, ROW + 10.5});
        assertFalse(hasMessage(runner, "Teleport detected!"));

        // 11 blocks: back to the last checkpoint.
        runner.moveTo(2.5, 64, ROW - 0.5);
        assertAt(runner, CHECKPOINT);
        assertTrue(hasMessage(runner, "Teleport detected!"), runner.messages().toString());

        // With a reset location and fallback.teleport-target: reset, the reset location wins.
        setReset();
        runner.clearMessages();
        // From the checkpoint, 12 blocks along z; with a reset location now set, the runner lands
        // on RESET instead of CHECKPOINT.
        runner.moveTo(2.5, 65, ROW + 12.5);
        assertAt(runner, RESET);
        assertTrue(hasMessage(runner, "Teleport detected!"), runner.messages().toString());
    }

    @Test
    void j7_onlyPluginAndCommandTeleportsPassDuringARun() {
        StandinPlayer runner = runnerAtCheckpoint();
        Location far = new Location(world, 40.5, 64, 40.5);

        // Both causes are refused. teleport returns false and the runner stays on block x 2, at
        // the checkpoint.
        for (TeleportCause cause : new TeleportCause[] {TeleportCause.UNKNOWN, TeleportCause.ENDER_PEARL}) {
            runner.clearMessages();
            assertFalse(runner.teleport(far, cause), cause + " teleport must be blocked");
            assertEquals(2, runner.getLocation().getBlockX(), cause.name());
            assertTrue(hasMessage(runner, "Teleport detected!"), cause + ": " + runner.messages());
        }
        assertTrue(runner.teleport(far, TeleportCause.COMMAND));
        // A teleport without a cause is the plugin teleport and passes, moving the runner to block
        // x 10.
        assertTrue(runner.teleport(new Location(world, 10.5, 64, 10.5)), "plugin teleport");
        assertEquals(10, runner.getLocation().getBlockX());

        // Outside a run nothing is blocked.
        assertTrue(admin.teleport(far, TeleportCause.ENDER_PEARL));
    }

    @Test
    void j7_fallbackYResetsAtTheFallbackBlockYButNotOneAbove() {
        admin = op("Admin");
        buildCourse(admin, "c", 1);
        // Turns the fallback on for course c before its Y is set to 60.
        admin.chat("/parkour togglefallback c");
        admin.chat("/parkour setfallback y c 60");
        assertTrue(hasMessage(admin, "Fallback Y for c set to 60"), admin.messages().toString());
        admin.moveTo(0.5, 64, 0.5);
        StandinPlayer runner = server.join("Runner");
        step(runner, 0);
        step(runner, 2);
        runner.clearMessages();

        runner.moveTo(2.5, 61.0, ROW + 2.5); // block Y 61 = fallback + 1
        assertAt(runner, new double[] {2.5, 61.0, ROW + 2.5});
        assertFalse(hasMessage(runner, "You fell!"), runner.messages().toString());

        runner.moveTo(2.5, 60.9, ROW + 2.5); // block Y 60 = fallback: inclusive
        // A fall resets the runner to the last checkpoint.
        assertAt(runner, CHECKPOINT);
        assertTrue(hasMessage(runner, "You fell!"), runner.messages().toString());
    }

    @Test
    void j7_deathKeepsItemsAndRespawnsAtCheckpointThenAtResetOneTickLater() {
        StandinPlayer runner = runnerAtCheckpoint();
        // Slot 2 holds a parkour item given at the start of the run.
        ItemStack teleportItem = runner.getInventory().getItem(2);
        assertNotNull(teleportItem, "parkour item in slot 2");

        runner.die();
        // Dying keeps the whole inventory, and no item entities appear.
        assertEquals(teleportItem, runner.getInventory().getItem(2), "inventory kept");
        assertEquals(0, droppedItems(), "no drops");
        runner.respawn();
        assertAt(runner, CHECKPOINT);

        // Reset location set, respawn redirect off: normal respawn, then teleported a tick later.
        setReset();
        // Turns off the respawn redirect for c; the admin's "Disabled" message confirms the new
        // state.
        admin.chat("/parkour toggledeathrespawn c");
        assertTrue(hasMessage(admin, "Disabled"), admin.messages().toString());
        runner.die();
        runner.respawn();
        Location spawn = world.getSpawnLocation();
        // The first respawn is at world spawn, and two ticks later the runner is moved to RESET.
        assertAt(runner, new double[] {spawn.getX(), spawn.getY(), spawn.getZ()});
        server.ticks(2);
        assertAt(runner, RESET);
        assertEquals(0, droppedItems(), "no drops");
    }

    @Test
    void j7_parkourItemsCannotBeDroppedOrPlaced() throws IOException {
        // Items given under one configured name stay parkour items after config.yml renames them
        writeFile("config.yml", "items:\n  hotbar:\n    teleport:\n      name: Warp\n");
        // Reloaded before the run, so the parkour items are given under the name "Warp".
        server.console("parkour reload");
        StandinPlayer runner = runnerAtCheckpoint();
        writeFile("config.yml", "items:\n  hotbar:\n    teleport:\n      name: Back\n");
        server.console("parkour reload");
        ItemStack[] before = runner.getInventory().getContents();

        // Slots 2 to 4 hold parkour items. For each, the drop key and the inventory drop return
        // null and place returns false.
        for (int slot = 2; slot <= 4; slot++) {
            assertNotNull(before[slot], "parkour item in slot " + slot);
            assertNull(runner.drop(slot), "drop key, slot " + slot);
            assertNull(runner.dropFromInventory(slot), "inventory drop, slot " + slot);
            assertFalse(runner.place(slot), "place, slot " + slot);
        }
        assertEquals(0, droppedItems());
        // The block beside the checkpoint plate stays air.
        assertEquals(Material.AIR, world.getBlockAt(2, 64, ROW + 1).getType(), "nothing placed");
        ItemStack[] after = runner.getInventory().getContents();
        for (int slot = 2; slot <= 4; slot++) {
            assertEquals(before[slot], after[slot], "slot " + slot);
        }
    }

    @Test
    void j7_quittingDuringARunRestoresTheSavedInventory() {
        admin = op("Admin");
        buildCourse(admin, "c", 1);
        StandinPlayer runner = server.join("Runner");
        runner.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 3));
        // Slot 38, which in a Bukkit player inventory is the chest armour slot.
        runner.getInventory().setItem(38, new ItemStack(Material.ELYTRA));
        step(runner, 0);
        // Starting the run clears the inventory and hands out parkour items.
        assertNull(runner.getInventory().getItem(0), "inventory cleared at the start");
        assertNotNull(runner.getInventory().getItem(2), "parkour items given");

        runner.quit();
        ItemStack[] contents = runner.getInventory().getContents();
        // After quitting, only slots 0 and 38 hold items again: the saved ones. The parkour items,
        // including slot 2, are gone.
        assertEquals(new ItemStack(Material.DIAMOND, 3), contents[0]);
        assertEquals(new ItemStack(Material.ELYTRA), contents[38]);
        for (int slot = 1; slot < contents.length; slot++) {
            if (slot != 38) {
                assertNull(contents[slot], "slot " + slot);
            }
        }
    }
}
