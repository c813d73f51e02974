// Stand-in for the Bukkit server API (org.bukkit.Bukkit): not the real server, see README.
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
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the one running {@link Server}. */
public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    /** @return the running server (null before one is set) */
    public static Server getServer() {
        return server;
    }

    /**
     * Sets the running server. The real API allows this only once; the stand-in also accepts
     * null (the server's stop) so that a new server can follow in the same JVM.
     */
    public static void setServer(Server server) {
        if (server != null && Bukkit.server != null) {
            throw new UnsupportedOperationException("Cannot redefine singleton Server");
        }
        Bukkit.server = server;
    }

    public static Logger getLogger() {
        return server.getLogger();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static int broadcastMessage(String message) {
        return server.broadcastMessage(message);
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine)
            throws CommandException {
        return server.dispatchCommand(sender, commandLine);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style,
            BarFlag... flags) {
        return server.createBossBar(title, color, style, flags);
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static ItemFactory getItemFactory() {
        return server.getItemFactory();
    }
}
