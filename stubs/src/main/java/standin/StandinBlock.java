// Stand-in server implementation for tests and the start: not a real server, see README.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;

/** A view of one block position of a world; its type lives in the world. */
public class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return world.typeAt(x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.setBlock(x, y, z, type);
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }
}
