// Stand-in for the Bukkit server API (org.bukkit.event.block.BlockEvent): not the real server, see README.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** An event about a block. */
public abstract class BlockEvent extends Event {

    /**
     * The block is ignored here, while Bukkit keeps it for getBlock().
     */
    public BlockEvent(Block theBlock) {
    }
}
