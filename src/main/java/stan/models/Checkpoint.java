/*
 * Holds a checkpoint's location and its order number; the getter returns a clone, so edits to it
 * never reach the stored location.
 */
package stan.models;

import org.bukkit.Location;

public class Checkpoint {
    private final Location location;
    private final int order;

    public Checkpoint(Location location, int order) {
        this.location = location;
        this.order = order;
    }

    public Location getLocation() {
        return location.clone();
    }

    public int getOrder() {
        return order;
    }
}
