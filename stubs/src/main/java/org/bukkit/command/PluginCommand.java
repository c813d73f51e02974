// Stand-in for the Bukkit server API (org.bukkit.command.PluginCommand): not the real server, see README.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * A command owned by a plug-in (declared in its plugin.yml); runs through its executor. The
 * real constructor is protected (the server's loader builds these); the stand-in's is public
 * so that the stand-in server can build them.
 */
public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        this.setUsage("");
    }

    /** Runs the executor; a failure in it becomes a CommandException. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) {
            return true;
        }
        // Bukkit runs the owning plug-in when no executor is set; here this returns false and
        // shows no usage.
        if (executor == null) {
            return false;
        }
        boolean success;
        try {
            success = executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel
                    + "' in plugin " + owningPlugin.getName(), ex);
        }
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    /** @return the completer's answer, or the default (online player names) when it has none */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args)
            throws CommandException, IllegalArgumentException {
        List<String> completions = null;
        if (completer != null) {
            try {
                completions = completer.onTabComplete(sender, this, alias, args);
            } catch (Throwable ex) {
                throw new CommandException("Unhandled exception during tab completion for command '/"
                        + alias + "' in plugin " + owningPlugin.getName(), ex);
            }
        }
        // Bukkit also asks an executor that is a TabCompleter before falling back.
        return completions == null ? super.tabComplete(sender, alias, args) : completions;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }
}
