// Stand-in for the Bukkit server API (org.bukkit.event.player.PlayerRespawnEvent): not the real server, see README.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A player respawns after dying. */
public class PlayerRespawnEvent extends PlayerEvent {

    private Location respawnLocation;

    /**
     * The isBedSpawn argument is dropped in this stub, unlike Bukkit, which keeps it for
     * isBedSpawn().
     */
    public PlayerRespawnEvent(Player respawnPlayer, Location respawnLocation, boolean isBedSpawn) {
        super(respawnPlayer);
        this.respawnLocation = respawnLocation;
    }

    public Location getRespawnLocation() {
        return respawnLocation;
    }

    public void setRespawnLocation(Location respawnLocation) {
        if (respawnLocation == null) {
            throw new IllegalArgumentException("Respawn location can not be null");
        }
        if (respawnLocation.getWorld() == null) {
            throw new IllegalArgumentException("Respawn world can not be null");
        }
        this.respawnLocation = respawnLocation;
    }
}
