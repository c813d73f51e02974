// Stand-in for the Bukkit server API (org.bukkit.event.player.PlayerToggleFlightEvent): not the real server, see README.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player starts or stops flying. */
public class PlayerToggleFlightEvent extends PlayerEvent implements Cancellable {

    private final boolean isFlying;
    private boolean cancel;

    public PlayerToggleFlightEvent(Player player, boolean isFlying) {
        super(player);
        this.isFlying = isFlying;
    }

    /** @return whether the player starts flying */
    public boolean isFlying() {
        return isFlying;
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
