// Stand-in for the Bukkit server API (org.bukkit.command.Command): not the real server, see README.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** A command: usage and permission. */
public abstract class Command {

    private String usageMessage;
    private String permission;

    protected Command(String name) {
        this.usageMessage = "/" + name;
    }

    /** Runs the command; returns whether it succeeded. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** @return completions for the arguments (by default the matching online player names) */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args)
            throws IllegalArgumentException {
        if (args.length == 0) {
            return new ArrayList<>();
        }
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        // Unlike Bukkit, this keeps players the sender cannot see and leaves the names unsorted.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                names.add(p.getName());
            }
        }
        return names;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /**
     * @return whether the sender may use the command (true when no permission is set); tells
     *         the sender when not
     */
    public boolean testPermission(CommandSender target) {
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        for (String p : permission.split(";")) {
            if (target.hasPermission(p)) {
                return true;
            }
        }
        target.sendMessage("\u00A7cI'm sorry, but you do not have permission to perform this command.");
        return false;
    }
}
