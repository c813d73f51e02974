// Stand-in for the Bukkit server API (org.bukkit.event.EventPriority): not the real server, see README.
package org.bukkit.event;

/** Order in which event handlers run: LOWEST first, MONITOR last. */
public enum EventPriority {
    LOWEST(0),
    LOW(1),
    NORMAL(2),
    HIGH(3),
    HIGHEST(4),
    MONITOR(5);

    private final int slot;

    EventPriority(int slot) {
        this.slot = slot;
    }

    /** @return the position in the run order */
    public int getSlot() {
        return slot;
    }
}
