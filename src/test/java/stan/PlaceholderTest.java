/*
 * Exercises the %parkour_...% placeholders through PlaceholderAPI: the course count, a top entry's
 * player and time by position, a player's personal time and rank, and the course name "auto". The
 * courses are "demo" from buildCourse (x 0 to 4) and "my_course" from buildMyCourse (x 20 to 24),
 * both on the same row. The expectations separate "Unknown" for a request that cannot be answered
 * from "---" and "--:--" for a valid request with no record.
 */
package stan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import me.clip.placeholderapi.PlaceholderAPI;
import standin.StandinPlayer;

class PlaceholderTest extends PluginTestBase {

    /** A second course, "my_course": start x = 20, checkpoint x = 22, end x = 24. */
    void buildMyCourse(StandinPlayer admin) {
        plate(admin, 20, Material.LIGHT_WEIGHTED_PRESSURE_PLATE, "/parkour setstart my_course");
        plate(admin, 22, Material.HEAVY_WEIGHTED_PRESSURE_PLATE, "/parkour addcheckpoint my_course");
        plate(admin, 24, Material.LIGHT_WEIGHTED_PRESSURE_PLATE, "/parkour setend my_course");
    }

    String papi(StandinPlayer player, String params) {
        // For example, papi(p, "count") expands "%parkour_count%".
        return PlaceholderAPI.setPlaceholders(player, "%parkour_" + params + "%");
    }

    @Test
    void j15_countTopAndPersonalPlaceholders() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        buildMyCourse(admin);
        assertEquals("2", papi(admin, "count"));

        StandinPlayer alice = server.join("Alice");
        step(alice, 20);
        step(alice, 22);
        step(alice, 24);
        assertTrue(received(alice, "finished my_course in "), alice.messages().toString());
        // Keeps the first token without spaces after "finished my_course in ", which is the time
        // text the placeholders must return.
        String time = alice.messages().stream().filter(m -> m.contains("finished my_course in ")).findFirst().get()
                .replaceAll(".*finished my_course in (\\S+).*", "$1");
        assertTrue(server.await(() -> "Alice".equals(papi(alice, "top_my_course_1_player"))));
        assertEquals(time, papi(admin, "top_my_course_1_time"));
        assertEquals(time, papi(alice, "personal_my_course_time"));
        assertEquals("1", papi(alice, "personal_my_course_rank"));
        // demo exists but has no runs, so a valid position gives "---" rather than "Unknown".
        assertEquals("---", papi(admin, "top_demo_1_player"));
    }

    @Test
    void j15_outOfRangePositionsUnknownNamesAndMissingEntries() {
        StandinPlayer admin = op("Admin");
        buildMyCourse(admin);
        buildCourse(admin, "demo", 1);
        // Positions run from 1 to 100: 0 and 101 give "Unknown", while 100 gives "---".
        assertEquals("Unknown", papi(admin, "top_my_course_0_player"));
        assertEquals("Unknown", papi(admin, "top_my_course_101_time"));
        assertEquals("Unknown", papi(admin, "top_nope_1_player"));
        assertEquals("Unknown", papi(admin, "personal_nope_time"));
        // Position 100 is in range but empty.
        assertEquals("---", papi(admin, "top_my_course_100_player"));
        assertEquals("--:--", papi(admin, "top_my_course_1_time"));
        assertEquals("--:--", papi(admin, "personal_my_course_time"));
        assertEquals("---", papi(admin, "personal_my_course_rank"));
    }

    @Test
    void j15_autoResolvesOnlyWithExactlyOneParkour() {
        StandinPlayer admin = op("Admin");
        buildMyCourse(admin);
        assertEquals("1", papi(admin, "count"));
        // With exactly one course, "auto" resolves to it and gives the empty-record texts. After
        // demo is added it no longer resolves and gives "Unknown".
        assertEquals("---", papi(admin, "top_auto_1_player"));
        assertEquals("--:--", papi(admin, "personal_auto_time"));

        buildCourse(admin, "demo", 1);
        assertEquals("Unknown", papi(admin, "top_auto_1_player"));
        assertEquals("Unknown", papi(admin, "personal_auto_time"));
    }
}
