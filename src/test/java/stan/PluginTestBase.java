package stan;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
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
        plate(admin, 2 * checkpoints + 2, Material.LIGHT_WEIGHTED_PRESSURE_PLATE, "/parkour setend " + name);
    }

    /** Places a plate at x on the course row, walks the admin next to it and types the command looking at it. */
    void plate(StandinPlayer admin, int x, Material type, String command) {
        world.setBlock(x, 64, ROW, type);
        admin.moveTo(x + 0.5, 64, ROW - 1.5);
        admin.lookAt(x, 64, ROW);
        admin.chat(command);
    }

    /** Steps onto the plate at x on the course row, then waits past the plate debounce. */
    void step(StandinPlayer player, int x) {
        player.moveTo(x + 0.5, 64, ROW + 0.5);
        server.ticks(5);
    }

    /** Waits until the player has received a message containing the text. */
    boolean received(StandinPlayer player, String text) {
        return server.await(() -> player.messages().stream().anyMatch(m -> m.contains(text)));
    }

    String lastMessage(StandinPlayer player) {
        List<String> messages = player.messages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    YamlConfiguration yaml(String fileName) {
        return YamlConfiguration.loadConfiguration(new File(dataFolder, fileName));
    }

    void writeFile(String fileName, String text) throws IOException {
        Path path = dataFolder.toPath().resolve(fileName);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text, StandardCharsets.UTF_8);
    }
}
