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

    /** @return the colour */
    BarColor getColor();

    /** @return the style */
    BarStyle getStyle();

    /** @return the progress between 0 and 1 */
    double getProgress();

    /** Sets the progress; IllegalArgumentException outside 0..1. */
    void setProgress(double progress);

    /** Shows the bar to a player. */
    void addPlayer(Player player);

    /** Stops showing the bar to a player. */
    void removePlayer(Player player);

    /** Removes all players. */
    void removeAll();

    /** @return the players */
    List<Player> getPlayers();

    /** Sets whether the bar is visible. */
    void setVisible(boolean visible);

    /** @return whether the bar is visible */
    boolean isVisible();
}
