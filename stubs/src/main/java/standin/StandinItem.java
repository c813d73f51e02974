// Stand-in server implementation for tests and the start: not a real server, see README.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A dropped item lying in the world. */
public class StandinItem extends StandinEntity implements Item {
    private final ItemStack stack;

    StandinItem(StandinWorld world, Location location, ItemStack stack) {
        super(UUID.randomUUID(), location);
        this.stack = stack;
    }

    private StandinItem(StandinItem from) {
        super(from);
        this.stack = from.stack.clone();
    }

    @Override
    StandinEntity copy() {
        return new StandinItem(this);
    }

    @Override
    public ItemStack getItemStack() {
        return stack.clone();
    }
}
