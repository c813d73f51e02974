// Stand-in server implementation for tests and the start: not a real server, see README.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;

/** An armor stand (used for holograms): all flags kept. */
public class StandinArmorStand extends StandinEntity implements ArmorStand {
    private volatile boolean visible = true;
    private volatile boolean marker;
    private volatile boolean basePlate = true;
    private volatile boolean arms;
    private volatile boolean collidable = true;

    StandinArmorStand(StandinWorld world, Location location) {
        super(UUID.randomUUID(), location);
    }

    private StandinArmorStand(StandinArmorStand from) {
        super(from);
        visible = from.visible;
        marker = from.marker;
        basePlate = from.basePlate;
        arms = from.arms;
        collidable = from.collidable;
    }

    @Override
    StandinEntity copy() {
        return new StandinArmorStand(this);
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isMarker() {
        return marker;
    }

    @Override
    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    @Override
    public boolean hasBasePlate() {
        return basePlate;
    }

    @Override
    public void setBasePlate(boolean basePlate) {
        this.basePlate = basePlate;
    }

    @Override
    public void setArms(boolean arms) {
        this.arms = arms;
    }

    @Override
    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    @Override
    public boolean isGliding() {
        return false;
    }
}
