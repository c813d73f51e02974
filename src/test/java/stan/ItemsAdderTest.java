/*
 * Checks that an ItemsAdderLoadDataEvent makes the plug-in rebuild its hologram armor stands with
 * font-image shortcodes resolved. The test builds a course and sets a start hologram whose first
 * line holds ":star:". It then registers that shortcode, fires the event and compares the stands
 * from before and after.
 */
package stan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.entity.ArmorStand;
import org.junit.jupiter.api.Test;

import dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent;
import dev.lone.itemsadder.api.FontImages.FontImageWrapper;
import standin.StandinPlayer;

/**
 * ItemsAdder must be enabled before the plug-in, so this test overrides beforeEnable.
 */
class ItemsAdderTest extends PluginTestBase {

    /** ItemsAdder is a soft dependency, so the server enables it first. */
    @Override
    void beforeEnable() {
        server.enablePlugin(server.addPlugin("ItemsAdder"));
    }

    @Test
    void j18_loadDataEventRebuildsHologramsWithFontImages() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        admin.chat("/parkour sethologram demo start :star: Go|Top");
        assertTrue(standNames().contains(":star: Go"), standNames().toString());
        // The ids from before the rebuild; afterwards there must be the same number of stands and
        // none of these ids.
        Set<UUID> old = stands().stream().map(ArmorStand::getUniqueId).collect(Collectors.toSet());

        // This is registered only after the hologram was set, so ":star: Go" stays literal until
        // the event triggers the rebuild.
        FontImageWrapper.register("star", "\u2605");
        server.getPluginManager().callEvent(new ItemsAdderLoadDataEvent());
        // A few ticks: the rebuild follows the event, not a delayed fallback reload (60 ticks)
        server.ticks(3);
        assertTrue(standNames().contains("\u2605 Go"), standNames().toString());
        assertEquals(old.size(), stands().size(), standNames().toString());
        // Every stand must be new, so the old text was not edited in place.
        assertTrue(stands().stream().noneMatch(s -> old.contains(s.getUniqueId())), standNames().toString());
    }
}
