/*
 * Checks what enabling and disabling the plug-in does to its data folder, and how the language
 * setting picks message files. beforeEnable prepares each start: an orphaned hologram stand and,
 * once restartWith has set a language, a config.yml holding only that language plus a partial
 * de_DE file.
 */
package stan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;
import standin.StandinServer;

class EnableTest extends PluginTestBase {
    /**
     * Null for the default start; restartWith sets it so the next beforeEnable writes the language
     * files.
     */
    private String language;
    private Entity orphan;

    @Override
    void beforeEnable() throws IOException {
        // A hologram stand left over from an earlier run of the plug-in
        orphan = world.spawnEntity(new Location(world, 3, 70, 3), EntityType.ARMOR_STAND);
        // This tag marks the plug-in's hologram stands, so enable must remove this stand although
        // the running plug-in never spawned it.
        orphan.addScoreboardTag("pkrun_hologram");
        if (language != null) {
            writeFile("config.yml", "language: " + language + "\n");
            // de_DE overrides only two keys: an empty not-in-parkour, which must send nothing, and
            // a German parkour-not-found.
            writeFile("languages/de_DE.yml", "parkour:\n  not-in-parkour: ''\nadmin:\n"
                    + "  parkour-not-found: '&cNicht gefunden: %parkour%'\n");
        }
    }

    @Test
    void j1_enableWritesDataFilesAndDisableSavesParkours() {
        for (String name : new String[] {"config.yml", "languages/en_US.yml", "parkours.yml", "records.yml"}) {
            assertTrue(new File(dataFolder, name).isFile(), name);
        }
        assertTrue(orphan.isDead(), "orphaned hologram removed");
        // With no arguments the command prints help that lists the subcommands.
        server.console("parkour");
        assertTrue(server.consoleMessages().stream().anyMatch(m -> m.contains("/parkour setstart")),
                server.consoleMessages().toString());

        buildCourse(op("Admin"), "demo", 1);
        // The file is deleted after building, so its return with one checkpoint after stop shows
        // disabling writes the parkours from memory.
        assertTrue(new File(dataFolder, "parkours.yml").delete());
        server.stop();
        assertEquals(1, yaml("parkours.yml").getMapList("parkours.demo.checkpoints").size());
        server = StandinServer.start(serverDir.toFile());
    }

    /** Restarts with the given language and a de_DE file in the data folder. */
    private void restartWith(String code) throws IOException {
        server.stop();
        language = code;
        startServer();
    }

    @Test
    void j17_dataFolderLanguageWinsMissingKeysFallBackEmptyIsSilent() throws IOException {
        restartWith("de_DE");
        StandinPlayer admin = op("Admin");
        admin.clearMessages();
        admin.chat("/parkour leave");
        assertTrue(admin.messages().isEmpty(), admin.messages().toString());
        admin.chat("/parkour delete nope");
        assertTrue(lastMessage(admin).endsWith("Nicht gefunden: nope"), lastMessage(admin));
        admin.chat("/parkour reload");
        // Keys absent from the data-folder de_DE fall back to the English text.
        assertTrue(lastMessage(admin).endsWith("Parkours reloaded successfully!"), lastMessage(admin));
        buildCourse(admin, "demo", 1);
        assertTrue(lastMessage(admin).endsWith("End set for parkour: demo"), lastMessage(admin));
        admin.chat("/parkour addleaderboard demo");
        // The leaderboard line reads "Minute" here and "minute" in the English test, which tells
        // the two languages apart.
        assertTrue(server.await(() -> standNames().contains("Updated every 1 Minute")), standNames().toString());
    }

    @Test
    void j17_unknownLanguageFallsBackToEnglish() throws IOException {
        restartWith("xx_XX");
        StandinPlayer admin = op("Admin");
        admin.chat("/parkour leave");
        assertTrue(lastMessage(admin).endsWith("You are not in a parkour!"), lastMessage(admin));
        buildCourse(admin, "demo", 1);
        admin.chat("/parkour addleaderboard demo");
        assertTrue(server.await(() -> standNames().contains("Updated every 1 minute")), standNames().toString());
        // An unknown code creates no file of its own.
        assertFalse(new File(dataFolder, "languages/xx_XX.yml").exists());
    }

}
