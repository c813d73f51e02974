// Stand-in for the Bukkit server API (org.bukkit.util.RayTraceResult): not the real server, see README.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * The result of a ray trace. The real class is built from a hit position vector; the stand-in
 * only keeps the hit block (its constructor is stand-in only).
 */
public class RayTraceResult {

    private final Block hitBlock;

    /** A hit on a block face. */
    public RayTraceResult(Block hitBlock, BlockFace hitBlockFace) {
        // hitBlockFace is ignored; Bukkit keeps it.
        this.hitBlock = hitBlock;
    }

    /** @return the hit block, or null */
    public Block getHitBlock() {
        return hitBlock;
    }
}
