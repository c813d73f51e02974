// Stand-in for the Bukkit server API (org.bukkit.event.block.BlockPlaceEvent): not the real server, see README.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/**
 * A player places a block. The stand-in's constructor leaves out the replaced block state and
 * the hand of the real ones.
 */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {

    protected boolean cancel;
    protected ItemStack itemInHand;

    /**
     * Ignores the player, placedAgainst and canBuild, which Bukkit's event keeps.
     */
    public BlockPlaceEvent(Block placedBlock, Block placedAgainst, ItemStack itemInHand,
            Player thePlayer, boolean canBuild) {
        super(placedBlock);
        this.itemInHand = itemInHand;
    }

    /** @return the item being placed */
    public ItemStack getItemInHand() {
        return itemInHand;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
