// Stand-in for the Bukkit server API (org.bukkit.boss.BossBar): not the real server, see README.
package org.bukkit.boss;

import java.util.List;

import org.bukkit.entity.Player;

/** A boss bar shown at the top of the screen of its players. */
public interface BossBar {

    /** @return the title */
    String getTitle();

    /** Sets the title. */
    void setTitle(String title);

    /** @return the progress between 0 and 1 */
    double getProgress();

    /** Shows the bar to a player. */
    void addPlayer(Player player);

    /** Removes all players. */
    void removeAll();

    /** @return the players */
    List<Player> getPlayers();

    /** @return whether the bar is visible */
    boolean isVisible();
}
