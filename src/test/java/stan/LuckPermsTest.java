package stan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandinLuckPerms;
import standin.StandinPlayer;

class LuckPermsTest extends PluginTestBase {
    StandinLuckPerms luckPerms;

    /** LuckPerms (a soft dependency) is enabled first and registers its API. */
    @Override
    void beforeEnable() {
        luckPerms = (StandinLuckPerms) server.addPlugin("LuckPerms");
        server.enablePlugin(luckPerms);
    }

    @Test
    void j16_prefixOrGroupLabelShownBeforeNamesOnLeaderboard() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        // The leaderboard stands west of the start plate, away from the course row.
        admin.moveTo(-5.5, 64, 0.5);
        admin.chat("/parkour addleaderboard demo");
        admin.chat("/parkour setleaderboardsize demo 2");
        StandinPlayer alice = server.join("Alice");
        // entries() strips the "&c" colour code, so "[VIP]" comes directly before the name.
        luckPerms.setPrefix(alice.getUniqueId(), "&c[VIP]");
        String aliceTime = time(run(alice, 0));
        StandinPlayer bob = server.join("Bob");
        // Bob has no prefix, and his group no display name: its name, capitalised, in brackets
        luckPerms.setPrimaryGroup(bob.getUniqueId(), "member");
        // A 20-tick pause on the start plate makes Bob slower, so Alice holds rank 1.
        String bobTime = time(run(bob, 20));
        List<String> expected = List.of("#1 » [VIP]Alice - " + aliceTime, "#2 » [Member]Bob - " + bobTime);
        assertTrue(server.await(() -> entries().equals(expected)), entries().toString());
    }
}
