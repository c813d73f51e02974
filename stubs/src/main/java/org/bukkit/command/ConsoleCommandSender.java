// Stand-in for the Bukkit server API (org.bukkit.command.ConsoleCommandSender): not the real server, see README.
package org.bukkit.command;

/** The server console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {
}
