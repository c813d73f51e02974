/*
 * Drives the /parkour command end to end on a running test server: an op builds courses by
 * command, other players run them, and each test checks chat replies, the YAML in parkours.yml and
 * records.yml, hologram stand names and tab completion. Courses come from the shared buildCourse
 * helper, which lays start, checkpoints and end two blocks apart along x, and runCourse walks a
 * runner over them in that order. Several tests stop, restart or reload the plug-in mid-test, so
 * later assertions depend on what the earlier steps wrote to disk.
 */
package stan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;
import standin.StandinServer;

class CourseCommandTest extends PluginTestBase {
    /** Tab completion of /parkour as the server asks for it, lower-cased and sorted. */
    private List<String> tab(StandinPlayer sender, String... args) {
        // Results are lower-cased and sorted so the assertions ignore the order and case the
        // completer returns; for example the parkour created as "Other" is expected as "other".
        return server.getPluginCommand("parkour").tabComplete(sender, "parkour", args).stream()
                .map(s -> s.toLowerCase(Locale.ROOT)).sorted().collect(Collectors.toList());
    }

    /**
     * Steps on the offsets 0, 2, and so on up to 2*(checkpoints+1): the start, each checkpoint,
     * then the end. With one checkpoint the loop runs i = 0, 1, 2 and steps on 0, 2 and 4,
     * matching the saved x values 0.5, 2.5 and 4.5.
     */
    private void runCourse(StandinPlayer runner, int checkpoints) {
        for (int i = 0; i <= checkpoints + 1; i++) {
            step(runner, 2 * i);
        }
    }

    @Test
    void j2_courseBuiltByCommandIsSavedShowsHologramsAndLoadsAfterRestart() throws IOException {
        StandinPlayer admin = op("Admin");
        // Two checkpoints: the assertions below expect start x 0.5, checkpoints at x 2.5 and 4.5
        // and end x 6.5, with the start stored at y 65, one above the plate row at 64.
        buildCourse(admin, "demo", 2);
        admin.moveTo(3.5, 64, 1.5);
        // setreset and setleaveposition store the admin's own position, not a plate, so the admin
        // is moved first; the reset and leave teleports after the restart must land on exactly
        // these points.
        admin.chat("/parkour setreset demo");
        admin.moveTo(8.5, 64, 1.5);
        admin.chat("/parkour setleaveposition demo");
        // Each builder reply is searched in the whole chat history, because later commands push
        // earlier replies out of last place.
        for (String m : new String[] {"Start set for parkour: demo", "Checkpoint added to parkour: demo",
                "End set for parkour: demo", "Reset location set for parkour: demo", "Leave position set for parkour: demo"}) {
            assertTrue(admin.messages().stream().anyMatch(s -> s.contains(m)), m + " in " + admin.messages());
        }

        YamlConfiguration saved = yaml("parkours.yml");
        assertEquals(List.of(0.5, 65.0, 5.5), List.of(saved.getDouble("parkours.demo.start.x"),
                saved.getDouble("parkours.demo.start.y"), saved.getDouble("parkours.demo.start.z")));
        assertEquals(6.5, saved.getDouble("parkours.demo.end.x"));
        List<Object> cpX = saved.getMapList("parkours.demo.checkpoints").stream().map(m -> m.get("x")).collect(Collectors.toList());
        assertEquals(List.of(2.5, 4.5), cpX);
        assertEquals(3.5, saved.getDouble("parkours.demo.reset.x"));
        assertEquals(8.5, saved.getDouble("parkours.demo.leave.x"));

        // Eight stands for two checkpoints: two per checkpoint (Checkpoint and its number #1 or
        // #2), and four for start and end together.
        List<String> expected = List.of("#1", "#2", "Checkpoint", "Checkpoint", "End", "Parkour Challenge", "Parkour Challenge", "Start");
        List<String> shown = standNames();
        Collections.sort(shown);
        assertEquals(expected, shown);

        // Stopping disables the plug-in, which writes parkours.yml, so the file can be edited on
        // disk before the next start.
        server.stop();
        // A parkour in a world that is not loaded keeps its stored locations through later saves
        YamlConfiguration file = yaml("parkours.yml");
        // The extra parkour "far" lies in world "nether", which this server does not load, so
        // after the restart it must add no holograms and the shown names stay exactly the eight
        // above.
        Map<String, Object> nether = Map.of("world", "nether", "x", 1.5, "y", 65.0, "z", 1.5, "yaw", 0.0, "pitch", 0.0);
        file.set("parkours.far.start", nether);
        file.set("parkours.far.checkpoints", List.of(nether));
        file.save(new File(dataFolder, "parkours.yml"));
        server = StandinServer.start(serverDir.toFile());
        world = server.world();
        // Holograms may be spawned on a later tick after start, so the check is polled with await
        // rather than made once.
        assertTrue(server.await(() -> {
            List<String> again = standNames();
            Collections.sort(again);
            return expected.equals(again);
        }), standNames().toString());

        // The loaded course runs: start plate, reset location, leave position all come back.
        StandinPlayer runner = op("Admin");
        // Only the start plate is set again, which is enough for stepping on it to start the
        // reloaded course.
        world.setBlock(0, 64, ROW, Material.LIGHT_WEIGHTED_PRESSURE_PLATE); // the stand-in world keeps no blocks
        step(runner, 0);
        assertTrue(received(runner, "Parkour challenge started!"), runner.messages().toString());
        // The reset point at x 3.5 and the leave point at x 8.5 were set before the restart, so
        // these teleports prove both were read back from parkours.yml.
        runner.chat("/parkour reset");
        assertAt(runner, 3.5, 64, 1.5);
        runner.chat("/parkour leave");
        assertAt(runner, 8.5, 64, 1.5);
        // A toggle on demo rewrites parkours.yml; the far parkour must come back unchanged, its
        // world and its single checkpoint included.
        runner.chat("/parkour togglefallback demo");
        assertEquals("nether", yaml("parkours.yml").getString("parkours.far.start.world"));
        assertEquals(1, yaml("parkours.yml").getMapList("parkours.far.checkpoints").size());
    }

    @Test
    void j2_wrongPlateUnknownParkourAndMissingNameGiveTheirMessages() {
        StandinPlayer admin = op("Admin");
        // HEAVY is the iron plate and LIGHT the gold one: start and end require gold and
        // checkpoints iron, so each placement in this block is the wrong kind.
        plate(admin, 0, Material.HEAVY_WEIGHTED_PRESSURE_PLATE, "/parkour setstart demo");
        assertEquals("[ParkourPro] Must be a gold pressure plate!", lastMessage(admin));
        admin.chat("/parkour setend demo");
        assertEquals("[ParkourPro] Must be a gold pressure plate!", lastMessage(admin));
        plate(admin, 2, Material.LIGHT_WEIGHTED_PRESSURE_PLATE, "/parkour addcheckpoint demo");
        assertEquals("[ParkourPro] Must be an iron pressure plate!", lastMessage(admin));
        // With no plate targeted at all, setstart gives the same gold-plate message.
        admin.lookAway();
        admin.chat("/parkour setstart demo");
        assertEquals("[ParkourPro] Must be a gold pressure plate!", lastMessage(admin));

        // The plate here is the right kind, so the only error left to report is the unknown name.
        plate(admin, 4, Material.HEAVY_WEIGHTED_PRESSURE_PLATE, "/parkour addcheckpoint nope");
        assertEquals("[ParkourPro] Parkour not found: nope", lastMessage(admin));
        admin.chat("/parkour setstart");
        assertEquals("[ParkourPro] Usage: /parkour setstart <name>", lastMessage(admin));
        admin.chat("/parkour addcheckpoint");
        assertEquals("[ParkourPro] Usage: /parkour addcheckpoint <name>", lastMessage(admin));

        // None of the failed commands created a parkour or a hologram.
        assertNull(yaml("parkours.yml").getConfigurationSection("parkours"));
        assertTrue(standNames().isEmpty(), standNames().toString());
    }

    @Test
    void j9_finishRedirectSendsTheRunnerToTheStart() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        // The reply Enabled shows the switch starts off; the next line shows it is written to
        // parkours.yml at once.
        admin.chat("/parkour togglefinishredirect demo");
        assertEquals("[ParkourPro] Finish redirect for demo: Enabled", lastMessage(admin));
        assertTrue(yaml("parkours.yml").getBoolean("parkours.demo.finish-redirect"));

        StandinPlayer runner = server.join("Runner");
        runCourse(runner, 1);
        assertTrue(received(runner, "You finished demo"), runner.messages().toString());
        // After the finish the runner is sent to the start location x 0.5, y 65, z 5.5, the same
        // point the start is saved at.
        assertAt(runner, 0.5, 65, 5.5);
    }

    @Test
    void j9_switchesFlipTheirValueInParkoursYml() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 0);
        // Each pair is a command and the key under parkours.demo that it flips.
        String[][] switches = {
            {"toggleleaveredirect", "leave-redirect"}, {"togglefallback", "fallback-enabled"},
            {"toggledeath", "death-enabled"}, {"toggledeathrespawn", "death-respawn-enabled"},
            {"togglefinishredirect", "finish-redirect"}};
        for (String[] s : switches) {
            String key = "parkours.demo." + s[1];
            // getBoolean reads an absent key as false, so a switch not yet written counts as off:
            // the first toggle must then answer Enabled and write true, and the second restore the
            // value read here.
            boolean before = yaml("parkours.yml").getBoolean(key);
            admin.chat("/parkour " + s[0] + " demo");
            assertEquals(!before, yaml("parkours.yml").getBoolean(key), s[0]);
            assertTrue(lastMessage(admin).endsWith(before ? "Disabled" : "Enabled"), s[0] + ": " + lastMessage(admin));
            admin.chat("/parkour " + s[0] + " demo");
            assertEquals(before, yaml("parkours.yml").getBoolean(key), s[0] + " twice");
        }
        admin.chat("/parkour toggledeath nope");
        assertEquals("[ParkourPro] Parkour not found: nope", lastMessage(admin));

        // toggleitems takes the value instead of flipping it; the default true in the read below
        // shows false was written, not just left out.
        admin.chat("/parkour toggleitems demo false");
        assertFalse(yaml("parkours.yml").getBoolean("parkours.demo.require-parkour-items", true));
        admin.chat("/parkour toggleitems demo true");
        assertTrue(yaml("parkours.yml").getBoolean("parkours.demo.require-parkour-items"));

        admin.chat("/parkour setfallback y demo 40");
        assertEquals("[ParkourPro] Fallback Y for demo set to 40", lastMessage(admin));
        assertEquals(40, yaml("parkours.yml").getInt("parkours.demo.fallback-y"));
        // A non-numeric Y gives the usage and keeps the stored 40.
        admin.chat("/parkour setfallback y demo high");
        assertEquals("[ParkourPro] Usage: /parkour setfallback y <name> <Y>", lastMessage(admin));
        assertEquals(40, yaml("parkours.yml").getInt("parkours.demo.fallback-y"));
        admin.chat("/parkour setleaderboardsize demo ten");
        assertEquals("[ParkourPro] Usage: /parkour setleaderboardsize <parkour> <1-50>", lastMessage(admin));
    }

    @Test
    void j10_endCommandsAndFirstRewardsAreEditedByCommand() throws IOException {
        // default-first-reward-commands, set in config.yml and reloaded, prefill a new parkour.
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            // The bundled config.yml is copied with one line changed, so every other default stays
            // as shipped; the replaced text must match the resource exactly or the config is
            // written unchanged.
            writeFile("config.yml", new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(
                    "default-first-reward-commands: []", "default-first-reward-commands: [\"give %player% diamond 1\"]"));
        }
        // Reload makes the new default apply to parkours created afterwards, so buildCourse's
        // parkour gets first-reward-commands prefilled from it.
        server.console("parkour reload");
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 0);
        String base = "parkours.demo.";
        assertEquals(List.of("give %player% diamond 1"), yaml("parkours.yml").getStringList(base + "first-reward-commands"));

        admin.chat("/parkour addendcommand demo say hi %player%");
        assertEquals("[ParkourPro] End command added to parkour: demo", lastMessage(admin));
        // '#' also separates the name from the command, but only the first one: "demo#ping#2" adds
        // the command "ping#2" to demo.
        admin.chat("/parkour addendcommand demo#ping#2");
        assertEquals(List.of("say hi %player%", "ping#2"), yaml("parkours.yml").getStringList(base + "end-commands"));
        admin.chat("/parkour addendcommand demo");
        assertEquals("[ParkourPro] Usage: /parkour addendcommand <parkour> <command>", lastMessage(admin));
        admin.chat("/parkour removeendcommand demo");
        assertEquals("[ParkourPro] Usage: /parkour removeendcommand <parkour>", lastMessage(admin));
        admin.chat("/parkour addendcommand nope#ping");
        assertEquals("[ParkourPro] Parkour not found: nope", lastMessage(admin));
        // Removal matches the whole command text, in either separator form.
        admin.chat("/parkour removeendcommand demo#ping#2");
        assertEquals(List.of("say hi %player%"), yaml("parkours.yml").getStringList(base + "end-commands"));
        admin.chat("/parkour removeendcommand demo say hi %player%");
        assertEquals("[ParkourPro] End command removed from parkour: demo", lastMessage(admin));
        assertEquals(List.of(), yaml("parkours.yml").getStringList(base + "end-commands"));

        // setfirstreward replaces the list: the diamond default is gone and only the emerald
        // command remains.
        admin.chat("/parkour setfirstreward demo give %player% emerald 2");
        assertEquals(List.of("give %player% emerald 2"), yaml("parkours.yml").getStringList(base + "first-reward-commands"));
        admin.chat("/parkour removefirstreward demo");
        assertEquals("[ParkourPro] First reward removed from parkour: demo", lastMessage(admin));
        assertEquals(List.of(), yaml("parkours.yml").getStringList(base + "first-reward-commands"));
    }

    @Test
    void j10_finishRunsEndCommandsEveryTimeAndFirstRewardOnlyOnce() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        admin.chat("/parkour addendcommand demo say well done %player%");
        admin.chat("/parkour setfirstreward demo give %player% emerald 2");

        StandinPlayer runner = server.join("Runner");
        runCourse(runner, 1);
        // The first finish sets a record and runs the first reward with %player% replaced by the
        // runner's name.
        assertTrue(received(runner, "NEW RECORD!"), runner.messages().toString());
        // Commands and the records file are polled rather than checked once, since they may appear
        // on later ticks.
        assertTrue(server.await(() -> server.ranCommands().contains("give Runner emerald 2")), server.ranCommands().toString());
        assertTrue(server.await(() -> yaml("records.yml").contains("records.demo")));

        runner.clearMessages();
        runCourse(runner, 1);
        assertTrue(received(runner, "You finished demo"), runner.messages().toString());
        // Five ticks let any commands from the second finish run before counting: the end command
        // twice, once per finish, the reward only once.
        server.ticks(5);
        assertEquals(2, Collections.frequency(server.ranCommands(), "say well done Runner"), server.ranCommands().toString());
        assertEquals(1, Collections.frequency(server.ranCommands(), "give Runner emerald 2"), server.ranCommands().toString());
    }

    @Test
    void j13_deleteSendsRunnersOutAndRemovesHologramsRecordsAndTheParkour() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        StandinPlayer runner = server.join("Runner");
        // The runner finishes once so a record exists, then starts again so a run and its boss bar
        // are active when the parkour is deleted.
        runCourse(runner, 1);
        assertTrue(server.await(() -> yaml("records.yml").contains("records.demo")));
        step(runner, 0);
        assertTrue(received(runner, "Parkour challenge started!"));
        // The timer bar appears on a later tick of the display task, hence await.
        assertTrue(server.await(() -> !server.bossBarsOf(runner).isEmpty()));

        admin.chat("/parkour delete Demo"); // names are matched ignoring case
        assertEquals("[ParkourPro] Parkour Demo deleted!", lastMessage(admin));
        // Deleting ended the run: the runner is no longer in a parkour, and the bar goes on a
        // following tick.
        runner.chat("/parkour leave");
        assertEquals("[ParkourPro] You are not in a parkour!", lastMessage(runner));
        assertTrue(server.await(() -> server.bossBarsOf(runner).isEmpty()));
        assertTrue(standNames().isEmpty(), standNames().toString());
        // Deletion removes the parkour's section from parkours.yml and its records from
        // records.yml.
        assertFalse(yaml("parkours.yml").contains("parkours.demo"));
        assertFalse(yaml("records.yml").contains("records.demo"));
        admin.chat("/parkour delete demo");
        assertEquals("[ParkourPro] Parkour not found: demo", lastMessage(admin));
    }

    @Test
    void j13_reloadPicksUpEditedLanguageAndParkoursFiles() throws IOException {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 0);
        java.nio.file.Path lang = dataFolder.toPath().resolve("languages/en_US.yml");
        // The reload message is changed in the data-folder language file, so the console reply
        // proves the language was read again.
        Files.writeString(lang, Files.readString(lang).replace("Parkours reloaded successfully!", "Everything fresh!"));
        // parkours.yml is overwritten with only the parkour "extra" and custom hologram lines; the
        // checkpoint key '0' gives the first checkpoint its line.
        writeFile("parkours.yml", "parkours:\n  extra:\n"
                + "    start: {world: world, x: 20.5, y: 65.0, z: 5.5, yaw: 0.0, pitch: 0.0}\n"
                + "    end: {world: world, x: 24.5, y: 65.0, z: 5.5, yaw: 0.0, pitch: 0.0}\n"
                + "    checkpoints: [{world: world, x: 22.5, y: 65.0, z: 5.5, yaw: 0.0, pitch: 0.0}]\n"
                + "    holograms:\n      start: ['&eExtra start']\n      end: ['&eExtra end']\n"
                + "      checkpoints: {'0': ['&eExtra cp']}\n");

        server.console("parkour reload");
        assertTrue(server.consoleMessages().contains("[ParkourPro] Everything fresh!"), server.consoleMessages().toString());
        List<String> shown = standNames();
        Collections.sort(shown);
        // Only extra's custom lines remain, so reload dropped demo's stands and did not write demo
        // back into the file first.
        assertEquals(List.of("Extra cp", "Extra end", "Extra start"), shown);
        admin.chat("/parkour togglefallback extra");
        assertEquals("[ParkourPro] Fallback for extra: Enabled", lastMessage(admin));
        admin.chat("/parkour togglefallback demo");
        assertEquals("[ParkourPro] Parkour not found: demo", lastMessage(admin));
    }

    @Test
    void j14_tabCompletionFiltersSubCommandsNamesAndValues() {
        StandinPlayer admin = op("Admin");
        // setreset creates these two parkours without any plates; "Other" keeps its case, but
        // tab() lower-cases it.
        admin.chat("/parkour setreset demo");
        admin.chat("/parkour setreset Other");

        // Prefixes match without regard to case.
        List<String> toggles = tab(admin, "TOGGLE");
        assertTrue(toggles.stream().allMatch(s -> s.startsWith("toggle")), toggles.toString());
        assertEquals(List.of("setstart"), tab(admin, "SetSt"));

        assertEquals(List.of("demo", "other"), tab(admin, "delete", ""));
        assertEquals(List.of("other"), tab(admin, "addcheckpoint", "OT"));
        // togglelocks offers true and false as its value.
        assertEquals(List.of("false", "true"), tab(admin, "togglelocks", ""));
        assertEquals(List.of("true"), tab(admin, "togglelocks", "T"));
        // setfallback expects the literal y before the name.
        assertEquals(List.of("y"), tab(admin, "setfallback", ""));
        assertEquals(List.of("demo"), tab(admin, "setfallback", "y", "d"));
        assertEquals(List.of("checkpoint", "end", "leaderboard", "start"), tab(admin, "sethologram", "demo", ""));
        assertEquals(List.of("end"), tab(admin, "sethologram", "demo", "E"));
        // setrequiredcompletion offers every parkour name plus none, the parkour being edited
        // included.
        assertEquals(List.of("demo", "none", "other"), tab(admin, "setrequiredcompletion", "demo", ""));
        assertEquals(List.of("none"), tab(admin, "setrequiredcompletion", "demo", "N"));
    }
}
