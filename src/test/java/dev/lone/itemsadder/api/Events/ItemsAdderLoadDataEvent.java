package dev.lone.itemsadder.api.Events;

import org.bukkit.event.Event;

/** Test stand-in for the event ItemsAdder fires when it has loaded its data. */
public class ItemsAdderLoadDataEvent extends Event {
}
