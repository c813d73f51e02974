// Stand-in for the Bukkit server API (org.bukkit.event.player.PlayerCommandPreprocessEvent): not the real server, see README.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player typed a command line (with its leading slash), before it runs. */
public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {

    private boolean cancel;
    private String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    /** @return the command line, leading slash included */
    public String getMessage() {
        return message;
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
