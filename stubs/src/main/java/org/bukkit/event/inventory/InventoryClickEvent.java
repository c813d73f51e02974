// Stand-in for the Bukkit server API (org.bukkit.event.inventory.InventoryClickEvent): not the real server, see README.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * A click in an inventory. The real event is built from an inventory view and extends
 * InventoryInteractEvent; the stand-in keeps the clicker, action and item.
 */
public class InventoryClickEvent extends Event implements Cancellable {

    private final HumanEntity whoClicked;
    private final InventoryAction action;
    private ItemStack current;
    private boolean cancelled;

    /** Stand-in constructor. */
    public InventoryClickEvent(HumanEntity whoClicked, int slot, InventoryAction action,
            ItemStack currentItem) {
        // slot is ignored here, while Bukkit's event reports it through getSlot().
        this.whoClicked = whoClicked;
        this.action = action;
        this.current = currentItem;
    }

    public final HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public InventoryAction getAction() {
        return action;
    }

    /** @return the item in the clicked slot, or null */
    public ItemStack getCurrentItem() {
        return current;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean toCancel) {
        this.cancelled = toCancel;
    }
}
