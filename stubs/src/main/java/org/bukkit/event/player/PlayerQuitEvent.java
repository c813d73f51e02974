// Stand-in for the Bukkit server API (org.bukkit.event.player.PlayerQuitEvent): not the real server, see README.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player left the server. */
public class PlayerQuitEvent extends PlayerEvent {

    private String quitMessage;

    /**
     * Bukkit also has setQuitMessage; this stub does not.
     */
    public PlayerQuitEvent(Player who, String quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    public String getQuitMessage() {
        return quitMessage;
    }
}
