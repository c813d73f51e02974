// Stand-in for the Bukkit server API (org.bukkit.Server): not the real server, see README.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server: worlds, players, plug-ins, scheduler and commands. */
public interface Server {

    /** @return the server's logger */
    Logger getLogger();

    /** @return the task scheduler */
    BukkitScheduler getScheduler();

    /** @return the plug-in manager */
    PluginManager getPluginManager();

    /** @return the services manager */
    ServicesManager getServicesManager();

    /** @return the world with that name, or null */
    World getWorld(String name);

    /** @return the loaded worlds */
    List<World> getWorlds();

    /** @return the online player with that id, or null */
    Player getPlayer(UUID id);

    /** @return the online players */
    Collection<? extends Player> getOnlinePlayers();

    /** Sends a message to every online player and the console; returns the number of receivers. */
    int broadcastMessage(String message);

    /** Runs a command line (no leading slash) as the sender. */
    boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException;

    /** @return the console sender */
    ConsoleCommandSender getConsoleSender();

    /** Creates a boss bar (shown to no one yet). */
    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);

    /** @return whether the calling thread is the main server thread */
    boolean isPrimaryThread();

    /** @return the factory of item metadata */
    ItemFactory getItemFactory();

    /** @return the plug-in command with that name or alias, or null */
    PluginCommand getPluginCommand(String name);
}
