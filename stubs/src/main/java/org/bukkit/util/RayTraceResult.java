// Stand-in for the Bukkit server API (org.bukkit.util.RayTraceResult): not the real server, see README.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

/**
 * The result of a ray trace. The real class is built from a hit position vector; the stand-in
 * only keeps the hit block and face (its constructors are stand-in only).
 */
public class RayTraceResult {

    private final Block hitBlock;
    private final BlockFace hitBlockFace;

    /** A hit on a block, face unknown. */
    public RayTraceResult(Block hitBlock) {
        this(hitBlock, null);
    }

    /** A hit on a block face. */
    public RayTraceResult(Block hitBlock, BlockFace hitBlockFace) {
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
    }

    /** @return the hit block, or null */
    public Block getHitBlock() {
        return hitBlock;
    }

    /** @return the hit block face, or null */
    public BlockFace getHitBlockFace() {
        return hitBlockFace;
    }

    /** @return the hit entity (always null: the stand-in traces blocks only) */
    public Entity getHitEntity() {
        return null;
    }

    @Override
    public String toString() {
        return "RayTraceResult [hitBlock=" + hitBlock + ", hitBlockFace=" + hitBlockFace + "]";
    }
}
