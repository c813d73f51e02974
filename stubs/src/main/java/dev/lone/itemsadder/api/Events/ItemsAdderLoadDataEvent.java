// Stand-in for the ItemsAdder plug-in's API (dev.lone.itemsadder): not the real plug-in, see README.
package dev.lone.itemsadder.api.Events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when ItemsAdder has (re)loaded its data, such as its font images. */
public class ItemsAdderLoadDataEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
