// Stand-in for the Bukkit server API (org.bukkit.command.CommandExecutor): not the real server, see README.
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {

    /** @return false to show the usage message */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
