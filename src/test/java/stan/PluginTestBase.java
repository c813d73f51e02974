package stan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinPlayer;
import standin.StandinServer;
import standin.StandinWorld;

/**
 * Runs each test on a fresh stand-in server that loads the plug-in from its plugin.yml and
 * enables it, as a real server does.
 */
abstract class PluginTestBase {
    /** Plates of the standard course lie on this row, away from the spawn at z = 0. */
    static final int ROW = 5;

    /**
     * JUnit gives each test a new temporary directory, so no data carries over between tests.
     */
    @TempDir
    Path serverDir;
    StandinServer server;
    StandinWorld world;
    File dataFolder;

    @BeforeEach
    void startServer() throws IOException {
        server = StandinServer.create(serverDir.toFile());
        world = server.world();
        dataFolder = new File(serverDir.toFile(), "plugins/ParkourProLite");
        // Runs before the plug-in is loaded, so files written here are read when it enables.
        beforeEnable();
        server.enablePlugin(server.loadPlugin());
    }

    /** Tests that need files in the data folder before the plug-in starts write them here. */
    void beforeEnable() throws IOException {
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    StandinPlayer op(String name) {
        StandinPlayer player = server.join(name);
        player.setOp(true);
        return player;
    }

    /**
     * Builds a course by command: gold start plate at x = 0, iron checkpoints at x = 2, 4, ...,
     * gold end plate after them, all on row z = ROW.
     */
    void buildCourse(StandinPlayer admin, String name, int checkpoints) {
        plate(admin, 0, Material.LIGHT_WEIGHTED_PRESSURE_PLATE, "/parkour setstart " + name);
        for (int i = 1; i <= checkpoints; i++) {
            plate(admin, 2 * i, Material.HEAVY_WEIGHTED_PRESSURE_PLATE, "/parkour addcheckpoint " + name);
        }
        // With one checkpoint: start at x = 0, checkpoint at x = 2, end at x = 4, the plates run()
        // steps on.
        plate(admin, 2 * checkpoints + 2, Material.LIGHT_WEIGHTED_PRESSURE_PLATE, "/parkour setend " + name);
    }

    /** Places a plate at x on the course row, walks the admin next to it and types the command looking at it. */
    void plate(StandinPlayer admin, int x, Material type, String command) {
        world.setBlock(x, 64, ROW, type);
        // Standing 1.5 blocks south of the row while looking at the plate makes it the targeted
        // block for the command.
        admin.moveTo(x + 0.5, 64, ROW - 1.5);
        admin.lookAt(x, 64, ROW);
        admin.chat(command);
    }

    /** Steps onto the plate at x on the course row, then waits past the plate debounce. */
    void step(StandinPlayer player, int x) {
        // Centre of the plate block on row z = ROW.
        player.moveTo(x + 0.5, 64, ROW + 0.5);
        server.ticks(5);
    }

    /** Waits until the player has received a message containing the text. */
    boolean received(StandinPlayer player, String text) {
        return server.await(() -> player.messages().stream().anyMatch(m -> m.contains(text)));
    }

    /**
     * Runs the one-checkpoint course "demo", pausing on the start plate; returns the finish
     * message.
     */
    String run(StandinPlayer player, int pauseTicks) {
        // Cleared so the finish message found below belongs to this run.
        player.clearMessages();
        step(player, 0);
        // Each 20 ticks of pause adds about a second to the run time.
        server.ticks(pauseTicks);
        step(player, 2);
        step(player, 4);
        assertTrue(received(player, "finished demo in "), player.messages().toString());
        return player.messages().stream().filter(m -> m.contains("finished demo in ")).findFirst().get();
    }

    /** The time shown in a finish message. */
    static String time(String finishMessage) {
        // For example "... finished demo in 05.000 (Record: 04.250)" gives "05.000".
        return finishMessage.replaceAll(".*finished \\S+ in (\\S+).*", "$1");
    }

    void assertAt(StandinPlayer player, double x, double y, double z) {
        Location at = player.getLocation();
        // Compared as one list, so a failure shows all three coordinates along with the player's
        // messages.
        assertEquals(List.of(x, y, z), List.of(at.getX(), at.getY(), at.getZ()), player.messages().toString());
    }

    /** Valid armor stands, the lines of holograms. */
    List<ArmorStand> stands() {
        // Removed stands are no longer valid and are left out, so replaced hologram lines do not
        // count.
        return world.getEntities().stream().filter(e -> e instanceof ArmorStand && e.isValid())
                .map(e -> (ArmorStand) e).collect(Collectors.toList());
    }

    /** Colour-stripped hologram lines, sorted. */
    List<String> standNames() {
        return stands().stream().map(s -> ChatColor.stripColor(s.getCustomName())).sorted().collect(Collectors.toList());
    }

    /** Leaderboard entry lines, top to bottom. */
    List<String> entries() {
        // Highest stand first, so the top line comes first; only "#n » " lines are kept, which
        // drops titles.
        return stands().stream().sorted(Comparator.comparingDouble((ArmorStand s) -> -s.getLocation().getY()))
                .map(s -> ChatColor.stripColor(s.getCustomName())).filter(n -> n.matches("#\\d+ » .*"))
                .collect(Collectors.toList());
    }

    String lastMessage(StandinPlayer player) {
        List<String> messages = player.messages();
        // null when the player has received nothing.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    YamlConfiguration yaml(String fileName) {
        // Read fresh on every call, so polling sees what the plug-in has written since.
        return YamlConfiguration.loadConfiguration(new File(dataFolder, fileName));
    }

    void writeFile(String fileName, String text) throws IOException {
        Path path = dataFolder.toPath().resolve(fileName);
        // The data folder may not exist yet before the plug-in has enabled.
        Files.createDirectories(path.getParent());
        Files.writeString(path, text, StandardCharsets.UTF_8);
    }
}
