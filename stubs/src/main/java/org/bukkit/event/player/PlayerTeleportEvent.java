// Stand-in for the Bukkit server API (org.bukkit.event.player.PlayerTeleportEvent): not the real server, see README.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A player is teleported. */
public class PlayerTeleportEvent extends PlayerMoveEvent {

    private TeleportCause cause = TeleportCause.UNKNOWN;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    /** @return why the player was teleported */
    public TeleportCause getCause() {
        return cause;
    }

    /** Why a teleport happened. */
    public enum TeleportCause {
        /**
         * Bukkit defines more causes, e.g. NETHER_PORTAL.
         */
        ENDER_PEARL,
        COMMAND,
        PLUGIN,
        UNKNOWN
    }
}
