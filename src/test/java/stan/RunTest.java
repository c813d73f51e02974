/*
 * Exercises a parkour plug-in's run lifecycle through a simulated server: starting on a plate,
 * reaching checkpoints, finishing and keeping records, the hotbar items, commands inside and
 * outside a run, where leaving lands, locks, the boss bar and sounds. Each test drives players
 * with step, use and chat from the base class, then checks the messages they received, their
 * inventory slots and the YAML files the plug-in writes. config rewrites config.yml and reloads,
 * so it must run before the behaviour it changes is exercised. Records, inventory restores and
 * boss bars are awaited rather than read at once.
 */
package stan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

class RunTest extends PluginTestBase {
    /**
     * Captures two-digit seconds and three-digit milliseconds after "in ", so "in 07.250" gives
     * groups 07 and 250; it matches the layout time() produces.
     */
    private static final Pattern TIME = Pattern.compile("in (\\d\\d)\\.(\\d{3})");

    /** Sets config.yml keys (key, value, key, value, ...) and runs /parkour reload from the console. */
    private void config(Object... keyValues) {
        YamlConfiguration config = yaml("config.yml");
        // Arguments are read in pairs, so an odd count throws at the last key, and a key that is
        // not a String throws on the cast.
        for (int i = 0; i < keyValues.length; i += 2) {
            config.set((String) keyValues[i], keyValues[i + 1]);
        }
        try {
            // The file must be saved before the reload below, or the reload would read the old
            // values.
            config.save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            // Wrapping the exception keeps this varargs helper free of a checked throws clause.
            throw new UncheckedIOException(e);
        }
        server.console("parkour reload");
    }

    /**
     * Counts messages containing the text, not occurrences, so one message holding it twice counts
     * once.
     */
    private static long count(StandinPlayer player, String text) {
        return player.messages().stream().filter(m -> m.contains(text)).count();
    }

    /** The finish time as the plug-in writes it (runs under a minute). */
    private static String time(long millis) {
        // Splits into seconds and milliseconds, so 7250 ms becomes "07.250".
        return String.format("%02d.%03d", millis / 1000, millis % 1000);
    }

    /** The time shown in the last finish message. */
    private static long shownTime(StandinPlayer player) {
        String last = null;
        // Keeps the last finish message, so after several runs the newest time is read.
        for (String m : player.messages()) {
            if (m.contains("You finished")) {
                last = m;
            }
        }
        // String.valueOf turns a missing message into "null", so the assertion fails with that
        // text instead of a NullPointerException.
        Matcher matcher = TIME.matcher(String.valueOf(last));
        assertTrue(matcher.find(), String.valueOf(last));
        // Rebuilds milliseconds from the groups, so "in 07.250" gives 7 * 1000 + 250 = 7250.
        return Long.parseLong(matcher.group(1)) * 1000 + Long.parseLong(matcher.group(2));
    }

    private long record(StandinPlayer player, String parkour) {
        // Reads records.<parkour>.<uuid>.time and returns -1 when absent, so the "> 0" checks mean
        // a record was written.
        return yaml("records.yml").getLong("records." + parkour + "." + player.getUniqueId() + ".time", -1);
    }

    private static Material type(StandinPlayer player, int slot) {
        ItemStack item = player.getInventory().getItem(slot);
        // An empty slot yields null rather than a material.
        return item == null ? null : item.getType();
    }

    /** Walks off the plate to a spot next to it, keeping the run going. */
    private void moveOff(StandinPlayer player, int x) {
        // The plate centre is x + 0.5, so x + 1.5 stands one block beside it at ground level; the
        // "none" leave case later expects exactly 1.5 for the start at x 0.
        player.moveTo(x + 1.5, 64, ROW + 0.5);
    }

    @Test
    void j4_runSavesInventoryRefusesMissingCheckpointsAndKeepsBestTime() {
        // Turns on record broadcasts so the second player can check the announcement.
        config("broadcast.record.enabled", true);
        buildCourse(op("Admin"), "demo", 2);
        StandinPlayer watcher = server.join("Watcher");
        StandinPlayer p = server.join("Runner");
        // The diamond shows that the inventory is taken on start and given back on finish.
        p.getInventory().setItem(0, new ItemStack(Material.DIAMOND));

        // With two checkpoints the course has its start at x 0, checkpoints at 2 and 4 and its end
        // at 6.
        step(p, 0);
        assertTrue(received(p, "Parkour challenge started!"));
        assertNull(type(p, 0), "inventory cleared");
        // Slots 2 to 4 hold the items that later tests use for teleport back, reset and cancel.
        assertEquals(List.of(Material.HEAVY_WEIGHTED_PRESSURE_PLATE, Material.OAK_DOOR, Material.RED_BED),
                Arrays.asList(type(p, 2), type(p, 3), type(p, 4)));
        step(p, 2);
        assertTrue(received(p, "Checkpoint 1 reached!"));
        // Reaching the end with one of two checkpoints is refused and shows the progress as 1/2.
        step(p, 6);
        assertTrue(received(p, "You must complete all checkpoints! (1/2)"));
        // At 50 ms a tick, ten ticks let 500 ms pass before stepping back on checkpoint 1, which
        // must not repeat its message.
        server.ticks(10);
        step(p, 2); // back onto checkpoint 1: nothing
        assertEquals(1, count(p, "Checkpoint 1 reached!"));
        step(p, 4);
        assertTrue(received(p, "Checkpoint 2 reached!"));
        step(p, 6);
        assertTrue(received(p, "NEW RECORD! You finished demo in "));
        // The record reaches records.yml only later, so the test polls for it.
        assertTrue(server.await(() -> record(p, "demo") > 0));
        long first = record(p, "demo");
        assertEquals(first, shownTime(p));
        // The broadcast uses the same layout as time(), so a 7250 ms record reads "07.250".
        assertTrue(received(watcher, "Runner set a new record on demo with " + time(first) + "!"));
        assertTrue(server.await(() -> type(p, 0) == Material.DIAMOND), "inventory given back");
        assertEquals(Arrays.asList(null, null, null), Arrays.asList(type(p, 2), type(p, 3), type(p, 4)));

        // Slower: not a record, the best time stays
        step(p, 0);
        // first / 50 turns milliseconds into ticks and ten more add 500 ms, so a 400 ms first run
        // waits 8 + 10 = 18 ticks and this run is surely slower.
        server.ticks((int) (first / 50) + 10);
        step(p, 2);
        step(p, 4);
        step(p, 6);
        // A slower finish shows the standing record instead of announcing a new one.
        assertTrue(received(p, "(Record: " + time(first) + ")"), p.messages().toString());
        // Gives any pending save time to land before checking the stored record is unchanged.
        server.settle(2000);
        assertEquals(first, record(p, "demo"));
        assertEquals(1, count(p, "NEW RECORD!"));
        assertEquals(1, count(watcher, "set a new record"));

        // Faster: a new record replaces it
        step(p, 0);
        step(p, 2);
        step(p, 4);
        step(p, 6);
        assertTrue(server.await(() -> count(p, "NEW RECORD!") == 2));
        assertTrue(server.await(() -> record(p, "demo") != first));
        long second = record(p, "demo");
        assertTrue(second < first, second + " < " + first);
        assertEquals(second, shownTime(p));
        assertTrue(server.await(() -> count(watcher, "set a new record") == 2));
    }

    @Test
    void j4_startPlateInRunSaysAlreadyInParkourOrRestartsTimer() {
        // One checkpoint: start at x 0, checkpoint at 2, end at 4.
        buildCourse(op("Admin"), "demo", 1);
        StandinPlayer p = server.join("Runner");
        step(p, 0);
        step(p, 2);
        // By default the start plate during a run only warns; the finish on the next step proves
        // checkpoint 1 was kept.
        step(p, 0);
        assertTrue(received(p, "You are already in a parkour!"));
        step(p, 4); // progress was kept
        assertTrue(received(p, "You finished demo"));

        config("features.restart-on-same-start.enabled", true);
        p.clearMessages();
        step(p, 0);
        step(p, 2);
        server.ticks(20);
        // Taken after one second of ticks, so a timer still counting from the earlier start would
        // show more than the time elapsed since here.
        long restartedAt = System.currentTimeMillis();
        step(p, 0);
        assertTrue(received(p, "Timer restarted!"));
        step(p, 4);
        // A restart also clears the checkpoints, so the end now reports 0/1.
        assertTrue(received(p, "You must complete all checkpoints! (0/1)"));
        step(p, 2);
        step(p, 4);
        assertTrue(received(p, "You finished demo"));
        assertTrue(shownTime(p) <= System.currentTimeMillis() - restartedAt, "timer restarted: " + shownTime(p));
    }

    @Test
    void j5_hotbarTeleportResetAndBedCancelWithDoubleClick() {
        // Narrows the window for the second bed click to 300 ms.
        config("bed-confirmation.double-click-time", 300);
        buildCourse(op("Admin"), "demo", 2);
        StandinPlayer p = server.join("Runner");
        p.getInventory().setItem(0, new ItemStack(Material.DIAMOND));
        step(p, 0);
        step(p, 2);
        // Moving off the checkpoint first makes the teleport back observable.
        moveOff(p, 2);
        p.use(2, true);
        assertTrue(received(p, "Teleported to last checkpoint!"));
        // The landing spot is the plate's block centre, one block above it.
        assertAt(p, 2.5, 65, ROW + 0.5);

        server.ticks(20);
        step(p, 4);
        // As in the restart test, the shown time must fit inside the time since the reset.
        long resetAt = System.currentTimeMillis();
        p.use(3, true);
        assertTrue(received(p, "You have been teleported to the reset location."));
        assertAt(p, 0.5, 65, ROW + 0.5);
        step(p, 6);
        // The reset item clears checkpoints as well as restarting the timer.
        assertTrue(received(p, "You must complete all checkpoints! (0/2)"), "progress cleared");
        step(p, 2);
        step(p, 4);
        step(p, 6);
        assertTrue(received(p, "You finished demo"));
        assertTrue(shownTime(p) <= System.currentTimeMillis() - resetAt, "timer restarted: " + shownTime(p));

        step(p, 0);
        // Cleared so the counts below only see the bed prompts.
        p.clearMessages();
        p.use(4, true);
        assertEquals(1, count(p, "Double-click the bed to confirm leaving the parkour"));
        // Ten ticks are 500 ms, past the 300 ms window, so this click counts as a new first click
        // and prompts again.
        server.ticks(10); // further apart than 300 ms: only re-arms
        p.use(4, true);
        assertEquals(2, count(p, "Double-click the bed"));
        assertEquals(0, count(p, "cancelled"));
        assertEquals(Material.RED_BED, type(p, 4));
        // This click comes within the window, so it cancels and sends no further prompt; the count
        // stays at 2.
        p.use(4, true);
        assertTrue(received(p, "Parkour challenge cancelled!"));
        assertEquals(2, count(p, "Double-click the bed"));
        assertTrue(server.await(() -> type(p, 0) == Material.DIAMOND && type(p, 4) == null));
    }

    @Test
    void j6_commandsOutsideARunAndBlockedInside() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        StandinPlayer p = server.join("Runner");
        // Each of the five subcommands needs a running parkour, so each one is refused once.
        for (String sub : new String[] {"checkpoint", "reset", "undocheckpoint", "cancel", "leave"}) {
            p.chat("/parkour " + sub);
        }
        assertEquals(5, count(p, "You are not in a parkour!"));

        step(p, 0);
        // During a run both an outside command and a parkour admin command are blocked: spawn
        // never runs and no reset location is saved.
        p.chat("/spawn");
        p.chat("/parkour setreset demo");
        assertEquals(2, count(p, "You cannot use commands while in parkour"));
        assertFalse(server.ranCommands().contains("spawn"));
        assertFalse(yaml("parkours.yml").contains("parkours.demo.reset"));

        // The player created by op runs the same parkour and is still allowed to use commands.
        step(admin, 0);
        assertTrue(received(admin, "Parkour challenge started!"));
        admin.chat("/parkour setreset demo");
        assertTrue(received(admin, "Reset location set for parkour: demo"));
        assertEquals(0, count(admin, "You cannot use commands"));
    }

    @Test
    void j6_checkpointUndoAndResetCommands() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 2);
        StandinPlayer p = server.join("Runner");
        step(p, 0);
        step(p, 2);
        step(p, 4);
        // Stands at x 5.5, off the second checkpoint, so the teleport back is visible.
        moveOff(p, 4);
        p.chat("/parkour checkpoint");
        assertTrue(received(p, "Teleported to last checkpoint!"));
        assertAt(p, 4.5, 65, ROW + 0.5);

        // Each undo goes back one checkpoint, then to the start, and refuses once none is left.
        p.chat("/parkour undocheckpoint");
        assertTrue(received(p, "Back to checkpoint 1."));
        assertAt(p, 2.5, 65, ROW + 0.5);
        p.chat("/parkour undocheckpoint");
        assertTrue(received(p, "Back to the start."));
        assertAt(p, 0.5, 65, ROW + 0.5);
        p.chat("/parkour undocheckpoint");
        assertTrue(received(p, "There is no checkpoint to undo."));
        // Undone checkpoints no longer count, so the end reports 0/2.
        step(p, 6);
        assertTrue(received(p, "You must complete all checkpoints! (0/2)"));

        p.chat("/parkour reset");
        assertTrue(received(p, "This parkour has no reset location."), p.messages().toString());
        // The reset location is wherever the admin stands, here at ground level rather than above
        // a plate.
        admin.moveTo(-2.5, 64, 2.5);
        admin.chat("/parkour setreset demo");
        p.chat("/parkour reset");
        assertTrue(received(p, "You have been teleported to the reset location."));
        assertAt(p, -2.5, 64, 2.5);
    }

    @Test
    void j6_leaveAndCancelLandingPlaces() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        admin.moveTo(-2.5, 64, 2.5);
        admin.chat("/parkour setreset demo");
        StandinPlayer p = server.join("Runner");
        // Starts a run and steps off the start plate to x 1.5, so each landing place differs from
        // where the player stood.
        Runnable run = () -> {
            step(p, 0);
            moveOff(p, 0);
        };

        // No leave setting has been changed yet, so this checks the default.
        run.run(); // leave.teleport-to: reset (default)
        p.chat("/parkour leave");
        assertTrue(received(p, "You left the parkour."));
        assertAt(p, -2.5, 64, 2.5);

        config("leave.teleport-to", "start");
        run.run();
        p.chat("/parkour leave");
        assertAt(p, 0.5, 65, ROW + 0.5);

        config("leave.teleport-to", "none");
        run.run();
        p.chat("/parkour leave");
        // With "none" the player stays where moveOff left them.
        assertAt(p, 1.5, 64, ROW + 0.5);

        // The per-parkour redirect overrides "none" and sends the player to the reset location.
        admin.chat("/parkour toggleleaveredirect demo");
        assertTrue(received(admin, "Leave redirect for demo: Enabled"));
        run.run();
        p.chat("/parkour leave");
        assertAt(p, -2.5, 64, 2.5);

        admin.moveTo(-4.5, 64, 0.5);
        // A set leave position takes priority over the reset location, and cancel also uses it and
        // returns the inventory.
        admin.chat("/parkour setleaveposition demo");
        p.getInventory().setItem(0, new ItemStack(Material.DIAMOND));
        run.run();
        p.chat("/parkour cancel");
        assertTrue(received(p, "Parkour challenge cancelled!"));
        assertAt(p, -4.5, 64, 0.5);
        assertEquals(Material.DIAMOND, type(p, 0));
        assertNull(type(p, 4));
        // Three leave commands and the cancel each sent the leave message.
        assertEquals(4, count(p, "You left the parkour."));
    }

    @Test
    void j8_locksByPermissionAndCompletionAndToggle() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        // A second parkour, "other", gets its plates at x 10, 12 and 14.
        plate(admin, 10, Material.LIGHT_WEIGHTED_PRESSURE_PLATE, "/parkour setstart other");
        plate(admin, 12, Material.HEAVY_WEIGHTED_PRESSURE_PLATE, "/parkour addcheckpoint other");
        plate(admin, 14, Material.LIGHT_WEIGHTED_PRESSURE_PLATE, "/parkour setend other");
        admin.chat("/parkour setrequiredpermission demo vip.run");
        assertTrue(received(admin, "Required permission for demo set to vip.run"));
        StandinPlayer p = server.join("Runner");

        step(p, 0);
        // A refused start hands out no hotbar items.
        assertTrue(received(p, "You do not have permission to start this parkour."));
        assertNull(type(p, 2));
        p.addPermission("vip.run");
        step(p, 0);
        assertTrue(received(p, "Parkour challenge started!"));
        // Leaving ends the run so the next start plate is not met with "already in a parkour".
        p.chat("/parkour leave");

        admin.chat("/parkour setrequiredcompletion demo other");
        assertTrue(received(admin, "Required completion for demo set to other"));
        step(p, 0);
        assertTrue(received(p, "You must complete other before starting this parkour."));
        assertEquals(1, count(p, "Parkour challenge started!"));
        step(p, 10);
        step(p, 12);
        step(p, 14);
        // Finishing "other" writes its record, which is what unlocks "demo".
        assertTrue(server.await(() -> record(p, "other") > 0));
        step(p, 0);
        assertTrue(server.await(() -> count(p, "Parkour challenge started!") == 3));
        p.chat("/parkour leave");

        admin.chat("/parkour togglelocks");
        assertTrue(received(admin, "Parkour locks are now Disabled."));
        // The toggle is written to config.yml; the default of true makes a missing key fail the
        // check.
        assertFalse(yaml("config.yml").getBoolean("locks.enabled", true));
        // A fresh player with neither the permission nor the completion can start once locks are
        // off.
        StandinPlayer newbie = server.join("Newbie");
        step(newbie, 0);
        assertTrue(received(newbie, "Parkour challenge started!"));
    }

    @Test
    void j19_bossBarShowsRunUntilFinishCancelLeaveOrQuit() {
        buildCourse(op("Admin"), "demo", 1);
        StandinPlayer p = server.join("Runner");
        step(p, 0);
        assertTrue(server.await(() -> server.bossBarsOf(p).size() == 1));
        BossBar bar = server.bossBarsOf(p).get(0);
        String title = ChatColor.stripColor(bar.getTitle());
        // After removing colours the title reads the parkour name and a running time such as "demo
        // | 03.150".
        assertTrue(title.matches("demo \\| \\d\\d\\.\\d{3}"), title);
        assertTrue(server.await(() -> !ChatColor.stripColor(bar.getTitle()).equals(title)), "time goes on");
        step(p, 2);
        step(p, 4);
        // Checked right after the finish step, without waiting.
        assertTrue(server.bossBarsOf(p).isEmpty(), "gone after finish");

        // Each way out must remove the bar; "quit" disconnects the player instead of chatting.
        for (String leave : new String[] {"/parkour cancel", "/parkour leave", "quit"}) {
            step(p, 0);
            assertTrue(server.await(() -> server.bossBarsOf(p).size() == 1), leave);
            if (leave.equals("quit")) {
                p.quit();
            } else {
                p.chat(leave);
            }
            assertTrue(server.await(() -> server.bossBarsOf(p).isEmpty()), "gone after " + leave);
        }
    }

    @Test
    void j20_soundsNamedInConfigArePlayed() {
        // Each event is mapped to a distinct sound name so the order of plays can be checked.
        config("sounds.start", "t.start", "sounds.checkpoint", "t.checkpoint", "sounds.finish", "t.finish",
                "sounds.teleport-back", "t.back", "sounds.reset", "t.reset", "sounds.success", "t.success");
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        StandinPlayer p = server.join("Runner");
        step(p, 0);
        step(p, 2);
        p.use(2, true);
        p.use(3, true);
        step(p, 2);
        step(p, 4);
        // The reset item cleared checkpoint 1, so stepping on it again plays the checkpoint sound
        // a second time before the finish.
        assertEquals(List.of("t.start", "t.checkpoint", "t.back", "t.reset", "t.checkpoint", "t.finish"), p.sounds());
        admin.chat("/parkour delete demo");
        // Deleting a parkour plays the success sound to the admin only.
        assertEquals(List.of("t.success"), admin.sounds());
    }
}
