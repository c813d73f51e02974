/*
 * Checks records kept in records.yml. They are imported from the other edition's folder, served in
 * time order on a leaderboard and through placeholders, replaced only by a faster run, and removed
 * per course on delete. beforeEnable writes the other edition's file before the plug-in starts.
 * Each test then reads the imported data back through yaml("records.yml").
 */
package stan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import me.clip.placeholderapi.PlaceholderAPI;
import standin.StandinPlayer;

class RecordsTest extends PluginTestBase {

    static String uuid(String name) {
        // A name-based UUID of "OfflinePlayer:" + name. aliceTime reads the record of the joined
        // Alice under this id, so it has to match the id the server gives her.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static String entry(String name, long time) {
        // One YAML flow-map line, indented under a course key. The times render as seen in the
        // tests: 5000 as 05.000 and 60000 as 01:00.000.
        return "    " + uuid(name) + ": {player: " + name + ", time: " + time + ", timestamp: 1700000000000}\n";
    }

    /** The other edition (ParkourPro) left its records.yml in plugins/ParkourPro; this edition has none yet. */
    @Override
    void beforeEnable() throws IOException {
        Path other = dataFolder.getParentFile().toPath().resolve("ParkourPro/records.yml");
        Files.createDirectories(other.getParent());
        // Sorted by time, demo holds Amy 5000, Bob 7000, Zed 9000 and Alice 60000. other holds
        // only Amy at 3000.
        Files.writeString(other, "records:\n  demo:\n" + entry("Zed", 9000) + entry("Amy", 5000)
                + entry("Alice", 60000) + entry("Bob", 7000)
                + "  other:\n" + entry("Amy", 3000));
    }

    long aliceTime() {
        return yaml("records.yml").getLong("records.demo." + uuid("Alice") + ".time");
    }

    @Test
    void j12_importedRecordsServedOrderedAndLimited() {
        assertEquals(5000, yaml("records.yml").getLong("records.demo." + uuid("Amy") + ".time"));
        assertEquals("Zed", yaml("records.yml").getString("records.demo." + uuid("Zed") + ".player"));
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        admin.moveTo(-5.5, 64, 0.5);
        admin.chat("/parkour addleaderboard demo");
        admin.chat("/parkour setleaderboardsize demo 2");
        // The leaderboard size of 2 shows only Amy and Bob, yet positions 3 and 4 are still served
        // through placeholders below.
        assertTrue(server.await(() -> entries().equals(List.of("#1 » Amy - 05.000", "#2 » Bob - 07.000"))),
                entries().toString());
        assertEquals("Zed", PlaceholderAPI.setPlaceholders(admin, "%parkour_top_demo_3_player%"));
        assertEquals("01:00.000", PlaceholderAPI.setPlaceholders(admin, "%parkour_top_demo_4_time%"));
    }

    @Test
    void j12_bestTimeReplacedOnlyByALowerOne() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        StandinPlayer alice = server.join("Alice");
        assertTrue(run(alice, 0).contains("NEW RECORD"), alice.messages().toString());
        // Alice's imported 60000 counts as her record until her new run's time is written.
        assertTrue(server.await(() -> aliceTime() < 60000), String.valueOf(aliceTime()));
        long best = aliceTime();
        String bestText = PlaceholderAPI.setPlaceholders(alice, "%parkour_personal_demo_time%");

        String slower = run(alice, 20);
        // The slower run reports the existing record, in the same text the personal-time
        // placeholder gives.
        assertTrue(slower.contains("(Record: " + bestText + ")"), slower);
        // Waits long enough that a late write of the slower time would show.
        server.settle(5000);
        assertEquals(best, aliceTime());
        assertEquals("Alice", yaml("records.yml").getString("records.demo." + uuid("Alice") + ".player"));
    }

    @Test
    void j12_deleteRemovesTheParkoursRecords() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        admin.chat("/parkour delete demo");
        // Only demo's records go; Amy's record on other remains.
        assertFalse(yaml("records.yml").contains("records.demo"));
        assertEquals(3000, yaml("records.yml").getLong("records.other." + uuid("Amy") + ".time"));
        buildCourse(admin, "demo", 1);
        // Rebuilding demo brings back none of the deleted records.
        assertEquals("---", PlaceholderAPI.setPlaceholders(admin, "%parkour_top_demo_1_player%"));
    }
}
