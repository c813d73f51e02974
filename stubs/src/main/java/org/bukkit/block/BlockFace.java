// Stand-in for the Bukkit server API (org.bukkit.block.BlockFace): not the real server, see README.
package org.bukkit.block;

/** The faces (directions) of a block. */
public enum BlockFace {
    /**
     * Bukkit also has SELF and the diagonal faces.
     */
    NORTH,
    EAST,
    SOUTH,
    WEST,
    UP,
    DOWN
}
