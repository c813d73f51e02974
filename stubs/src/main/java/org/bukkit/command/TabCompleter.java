// Stand-in for the Bukkit server API (org.bukkit.command.TabCompleter): not the real server, see README.
package org.bukkit.command;

import java.util.List;

/** Offers completions for a command's arguments. */
public interface TabCompleter {

    /** @return the completions, or null for the default ones */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
