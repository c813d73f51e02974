// Stand-in for the Bukkit server API (org.bukkit.Location): not the real server, see README.
package org.bukkit;

/** A position in a world with a facing (yaw, pitch). */
public class Location implements Cloneable {

    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    /** A location facing yaw 0, pitch 0. */
    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    /** A location with a facing. */
    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** @return the world (may be null) */
    public World getWorld() {
        return world;
    }

    /** Sets the world. */
    public void setWorld(World world) {
        this.world = world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    /** @return the block x coordinate (floor) */
    public int getBlockX() {
        return (int) Math.floor(x);
    }

    /** @return the block y coordinate (floor) */
    public int getBlockY() {
        return (int) Math.floor(y);
    }

    /** @return the block z coordinate (floor) */
    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    /** Adds to the coordinates of this location; returns this. */
    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    /** @return the distance to the other location (same world only) */
    public double distance(Location o) {
        return Math.sqrt(distanceSquared(o));
    }

    /** @return the squared distance to the other location (same world only) */
    public double distanceSquared(Location o) {
        if (o == null) {
            throw new IllegalArgumentException("Cannot measure distance to a null location");
        }
        if (o.getWorld() == null || getWorld() == null) {
            throw new IllegalArgumentException("Cannot measure distance to a null world");
        }
        if (o.getWorld() != getWorld()) {
            throw new IllegalArgumentException("Cannot measure distance between "
                    + getWorld().getName() + " and " + o.getWorld().getName());
        }
        double dx = x - o.x;
        double dy = y - o.y;
        double dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Bukkit checks getClass() instead, so there an instance of a subclass never equals a
        // plain Location.
        if (!(obj instanceof Location)) {
            return false;
        }
        Location o = (Location) obj;
        return java.util.Objects.equals(world, o.world)
                && Double.doubleToLongBits(x) == Double.doubleToLongBits(o.x)
                && Double.doubleToLongBits(y) == Double.doubleToLongBits(o.y)
                && Double.doubleToLongBits(z) == Double.doubleToLongBits(o.z)
                && Float.floatToIntBits(yaw) == Float.floatToIntBits(o.yaw)
                && Float.floatToIntBits(pitch) == Float.floatToIntBits(o.pitch);
    }

    @Override
    public int hashCode() {
        int h = 3;
        h = 19 * h + (world != null ? world.hashCode() : 0);
        h = 19 * h + Double.hashCode(x);
        h = 19 * h + Double.hashCode(y);
        h = 19 * h + Double.hashCode(z);
        h = 19 * h + Float.floatToIntBits(pitch);
        h = 19 * h + Float.floatToIntBits(yaw);
        return h;
    }
}
