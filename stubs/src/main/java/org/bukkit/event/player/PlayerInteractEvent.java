// Stand-in for the Bukkit server API (org.bukkit.event.player.PlayerInteractEvent): not the real server, see README.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

/** A player clicks (air or a block) or steps on a pressure plate (PHYSICAL). */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    private final Action action;
    private final ItemStack item;
    private final Block blockClicked;
    /**
     * In Bukkit, an event with no clicked block starts out cancelled, but here it never does.
     */
    private boolean cancelled;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock,
            BlockFace clickedFace) {
        super(who);
        this.action = action;
        this.item = item;
        this.blockClicked = clickedBlock;
    }

    public Action getAction() {
        return action;
    }

    /** @return the item in hand, or null */
    public ItemStack getItem() {
        return item;
    }

    /** @return the clicked block, or null */
    public Block getClickedBlock() {
        return blockClicked;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
