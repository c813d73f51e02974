// Stand-in for the Bukkit server API (org.bukkit.block.Block): not the real server, see README.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

/** A block at a fixed position of a world. */
public interface Block {

    /** @return the block's material */
    Material getType();

    /** Changes the block's material. */
    void setType(Material type);

    /** @return the location of the block's corner */
    Location getLocation();

    /** @return the x coordinate */
    int getX();

    /** @return the y coordinate */
    int getY();

    /** @return the z coordinate */
    int getZ();
}
