// Stand-in server implementation for tests and the start: not a real server, see README.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

/** Makes empty item metadata; AIR has none. */
public class StandinItemFactory implements ItemFactory {
    @Override
    public ItemMeta getItemMeta(Material material) {
        if (material == null || material == Material.AIR) {
            return null;
        }
        return new StandinItemMeta();
    }
}
