// Stand-in for the Bukkit server API (org.bukkit.event.player.PlayerEvent): not the real server, see README.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** An event about a player. */
public abstract class PlayerEvent extends Event {

    protected Player player;

    public PlayerEvent(Player who) {
        this.player = who;
    }

    /** @return the player */
    public final Player getPlayer() {
        return player;
    }
}
