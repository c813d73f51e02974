/*
 * Checks the hologram stands a course gets: custom lines set, moved and removed by command,
 * leaderboards filling and ranking runs, and stands being hidden, kept away or rebuilt as players
 * move, chunks load, the plug-in restarts or a stand is killed. Stands are matched by their
 * colour-stripped custom names, so assertions ignore colour codes.
 */
package stan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.entity.ArmorStand;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;
import standin.StandinServer;

class HologramTest extends PluginTestBase {
    ArmorStand stand(String name) {
        // Returns the first stand whose name, without colour codes, equals the text, or null when
        // none does.
        return stands().stream().filter(s -> name.equals(ChatColor.stripColor(s.getCustomName()))).findFirst().orElse(null);
    }
    /** Runs the default course (one checkpoint), pausing on the way; returns the time of the finish message. */
    @Test
    void j11_setMoveAndRemoveHolograms() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        // '|' splits the text into lines, so this start hologram gets two stands.
        admin.chat("/parkour sethologram demo start Hello there|World");
        assertTrue(received(admin, "Hologram updated for demo (start)"), admin.messages().toString());
        admin.chat("/parkour sethologram demo end Goal");
        // Checkpoints are numbered from 1 in this command.
        admin.chat("/parkour sethologram demo checkpoint 1 Half way|CP");
        assertEquals(List.of("CP", "Goal", "Half way", "Hello there", "World"), standNames());
        // Lines stack upwards from the start location (plate + 1) plus the start offset 1.5
        assertEquals(66.5, stand("World").getLocation().getY(), 1e-6);
        // Lines are 0.25 apart and the first line is highest: "World", the last, sits at 65 + 1.5
        // = 66.5 and "Hello there" at 66.75.
        assertEquals(66.75, stand("Hello there").getLocation().getY(), 1e-6);
        assertEquals(0.5, stand("World").getLocation().getX(), 1e-6);

        admin.moveTo(10.5, 64, 12.5);
        // The hologram follows the admin's own position at y 64, so the last line now sits at 64 +
        // 1.5 = 65.5, with x and z taken as they are.
        admin.chat("/parkour movehologram demo start");
        assertEquals(List.of("CP", "Goal", "Half way", "Hello there", "World"), standNames());
        assertEquals(10.5, stand("World").getLocation().getX(), 1e-6);
        assertEquals(12.5, stand("World").getLocation().getZ(), 1e-6);
        assertEquals(65.5, stand("World").getLocation().getY(), 1e-6);

        admin.chat("/parkour removehologram demo end");
        assertEquals(List.of("CP", "Half way", "Hello there", "World"), standNames());
        // all also takes the checkpoint hologram.
        admin.chat("/parkour removehologram demo all");
        assertEquals(List.of(), standNames());
    }

    @Test
    void j11_leaderboardShowsFillerThenFasterFirst() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        admin.moveTo(-5.5, 64, 0.5);
        admin.chat("/parkour addleaderboard demo");
        assertTrue(received(admin, "Leaderboard created for demo"), admin.messages().toString());
        assertTrue(standNames().contains("Leaderboard"), standNames().toString());
        // Empty places are filled with Unknown and --:-- up to the board size.
        admin.chat("/parkour setleaderboardsize demo 3");
        assertTrue(server.await(() -> entries().size() == 3), entries().toString());
        assertEquals(List.of("#1 » Unknown - --:--", "#2 » Unknown - --:--", "#3 » Unknown - --:--"), entries());

        StandinPlayer bob = server.join("Bob");
        // Alice's run, with 0 in place of Bob's 20, is expected to be faster, so she moves to #1,
        // Bob to #2, and the third place stays filler.
        String bobTime = time(run(bob, 20));
        assertTrue(server.await(() -> entries().get(0).equals("#1 » Bob - " + bobTime)), entries().toString());
        StandinPlayer alice = server.join("Alice");
        String aliceTime = time(run(alice, 0));
        assertTrue(server.await(() -> entries().equals(List.of("#1 » Alice - " + aliceTime,
                "#2 » Bob - " + bobTime, "#3 » Unknown - --:--"))), entries().toString());
    }

    @Test
    void j11_leaderboardSizeClampedTo1To50() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        admin.moveTo(-5.5, 64, 0.5);
        admin.chat("/parkour addleaderboard demo");
        // A new leaderboard starts with 10 places.
        assertTrue(server.await(() -> entries().size() == 10), entries().toString());

        // Out-of-range sizes are clamped and the reply names the size used: 0 becomes 1 and 80
        // becomes 50.
        admin.chat("/parkour setleaderboardsize demo 0");
        assertTrue(lastMessage(admin).endsWith("Leaderboard size for demo set to 1"), lastMessage(admin));
        assertTrue(server.await(() -> entries().size() == 1), entries().toString());

        admin.chat("/parkour setleaderboardsize demo 80");
        assertTrue(lastMessage(admin).endsWith("Leaderboard size for demo set to 50"), lastMessage(admin));
        assertTrue(server.await(() -> entries().size() == 50), entries().toString());
        List<String> entries = entries();
        for (int i = 0; i < 50; i++) {
            assertEquals("#" + (i + 1) + " » Unknown - --:--", entries.get(i));
        }

        // A non-number is rejected and the board keeps its 50 places.
        admin.chat("/parkour setleaderboardsize demo many");
        assertTrue(lastMessage(admin).contains("Usage: /parkour setleaderboardsize"), lastMessage(admin));
        assertEquals(50, entries().size());
    }

    @Test
    void j11_periodicUpdateKeepsHologramsOfADisabledParkourAway() throws IOException {
        // holograms.enabled is false, so this start hologram must never appear, neither at reload
        // nor at the periodic update.
        writeFile("parkours.yml", "parkours:\n  quiet:\n"
                + "    start: {world: world, x: 0.5, y: 65.0, z: 5.5, yaw: 0.0, pitch: 0.0}\n"
                + "    holograms: {enabled: false, start: ['Best %best_time%']}\n");
        server.console("parkour reload");
        // At 20 ticks a second, 60 s is 1200 ticks; the loop runs 1201.
        for (int i = 0; i <= 1200; i++) {
            server.tick(); // past the 60 s update interval
        }
        // The poll must time out after 2000 without any stand appearing.
        assertFalse(server.await(() -> !stands().isEmpty(), 2000), standNames().toString());
    }

    @Test
    void j11_hologramsHiddenBeyondVisibilityRange() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        StandinPlayer far = server.join("Far");
        assertFalse(stands().isEmpty());
        far.moveTo(100.5, 64, 0.5);
        // Visibility is per player: at x 100.5 the far player loses sight of every stand while the
        // admin, still at the course, keeps it; back at x 40.5 sight returns.
        assertTrue(server.await(() -> stands().stream().noneMatch(far::canSee)));
        assertTrue(stands().stream().allMatch(admin::canSee));
        far.moveTo(40.5, 64, 0.5);
        assertTrue(server.await(() -> stands().stream().allMatch(far::canSee)));
    }

    @Test
    void j11_hologramsRebuiltOnChunkLoad() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        List<String> before = standNames();
        // One checkpoint gives six stands.
        assertEquals(6, before.size(), before.toString());

        // Loading the chunk again must not add duplicates.
        world.loadChunk(0, 0);
        assertEquals(before, standNames());
        // The rebuilt stands are the plug-in's own again: the visibility range applies to them
        admin.moveTo(100.5, 64, 0.5);
        assertTrue(server.await(() -> stands().stream().noneMatch(admin::canSee)), standNames().toString());
        assertEquals(before, standNames());
    }

    @Test
    void j11_hologramsRebuiltOnJoin() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        List<String> before = standNames();
        server.stop();
        // The server is created and the plug-in enabled in separate steps, so the stands must
        // exist right after enable, before any player joins.
        server = StandinServer.create(serverDir.toFile());
        world = server.world();
        server.enablePlugin(server.loadPlugin());
        assertEquals(before, standNames());

        Set<Object> killed = Set.of(stand("Start").getUniqueId());
        // A stand killed by hand must come back when a player joins, as a new stand with a
        // different unique id.
        stand("Start").remove();
        server.join("Visitor");
        assertTrue(server.await(() -> standNames().equals(before)), standNames().toString());
        assertFalse(killed.contains(stand("Start").getUniqueId()));
    }
}
