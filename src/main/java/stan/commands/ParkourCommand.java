/*
 * Handles every /parkour subcommand and its tab completion. onCommand lowercases the first
 * argument and hands the whole argument array to one private handler, which reads its positional
 * arguments starting at index 1. Admin handlers pass checkPermission first, fetch a Parkour
 * through the ParkourManager singleton, change it, call saveParkours, and then refresh holograms
 * through HologramManager, usually by removing all of that parkour's holograms and building them
 * again from the model. The player handlers (reset, checkpoint, undocheckpoint, cancel, leave) act
 * on the sender's ParkourPlayer instead. Replies are looked up by message key in ConfigManager
 * with placeholder maps filled in, apart from a few hard-coded texts.
 */
package stan.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

import stan.ParkourPro;
import stan.managers.ConfigManager;
import stan.managers.HologramManager;
import stan.managers.ParkourCreationWizard;
import stan.managers.ParkourManager;
import stan.managers.RecordsManager;
import stan.managers.TimerDisplayManager;
import stan.models.Checkpoint;
import stan.models.HologramData;
import stan.models.Parkour;
import stan.models.ParkourPlayer;
import stan.utils.SoundUtil;
import stan.utils.Utils;

/**
 * Keeps no fields of its own, and every piece of state it reads or changes lives in the manager
 * singletons, so one instance can serve as both executor and tab completer.
 */
public class ParkourCommand implements CommandExecutor, TabCompleter {

    /**
     * Every path through the handlers returns true, so Bukkit never falls back to the usage text
     * of the command definition. An empty argument list or an unknown subcommand gets the
     * usage.main message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendMessage(sender, "usage.main");
            return true;
        }

        // Lowercasing lets mixed-case input reach the all-lowercase case labels below, including
        // the camel-case names that onTabComplete offers, such as toggleFinishRedirect.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "setstart":
                return handleSetStart(sender, args);
            case "setend":
                return handleSetEnd(sender, args);
            case "setreset":
                return handleSetReset(sender, args);
            case "setleaveposition":
                return handleSetLeavePosition(sender, args);
            case "addcheckpoint":
                return handleAddCheckpoint(sender, args);
            case "togglefinishredirect":
                return handleToggleFinishRedirect(sender, args);
            case "toggleleaveredirect":
                return handleToggleLeaveRedirect(sender, args);
            case "togglefallback":
                return handleToggleFallback(sender, args);
            case "setfallback":
                return handleSetFallback(sender, args);
            case "toggledeath":
                return handleToggleDeath(sender, args);
            case "toggledeathrespawn":
                return handleToggleDeathRespawn(sender, args);
            case "toggleitems":
                return handleToggleItems(sender, args);
            case "togglelocks":
                return handleToggleLocks(sender, args);
            case "setrequiredpermission":
                return handleSetRequiredPermission(sender, args);
            case "setrequiredcompletion":
                return handleSetRequiredCompletion(sender, args);
            case "sethologram":
                return handleSetHologram(sender, args);
            case "movehologram":
                return handleMoveHologram(sender, args);
            case "removehologram":
                return handleRemoveHologram(sender, args);
            case "addleaderboard":
                return handleAddLeaderboard(sender, args);
            case "setleaderboardsize":
                return handleSetLeaderboardSize(sender, args);
            case "delete":
                return handleDelete(sender, args);
            case "reload":
                return handleReload(sender);
            case "reset":
                return handleReset(sender);
            case "checkpoint":
                return handleCheckpointTeleport(sender);
            case "undocheckpoint":
                return handleUndoCheckpoint(sender);
            case "cancel":
                return handleCancel(sender);
            case "leave":
                return handleLeave(sender);
            case "wizard":
                return handleWizard(sender, args);
            case "addendcommand":
                return handleAddEndCommand(sender, args);
            case "removeendcommand":
                return handleRemoveEndCommand(sender, args);
            case "setfirstreward":
                return handleSetFirstReward(sender, args);
            case "removefirstreward":
                return handleRemoveFirstReward(sender, args);
            default:
                sendMessage(sender, "usage.main");
                return true;
        }
    }

    /**
     * Marks a parkour's start on the gold plate the player is looking at. Checks run in a fixed
     * order: admin permission, then a Player sender (the console has no location or view), then a
     * name argument, then a light weighted pressure plate within five blocks as found by
     * getTargetBlock.
     */
    private boolean handleSetStart(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        if (args.length < 2) {
            sendMessage(sender, "usage.setstart");
            return true;
        }

        Player player = (Player) sender;
        Block target = getTargetBlock(player);
        // A null block means every lookup in getTargetBlock came back empty or threw, and it is
        // reported the same way as a block of the wrong type.
        if (target == null || !isGoldPlate(target)) {
            sendMessage(sender, "admin.not-gold-plate");
            return true;
        }

        String name = args[1];
        // Uses getOrCreateParkour and never checks the result for null, unlike the
        // getParkour-based handlers that stop on an unknown name. setend, setreset and
        // setleaveposition follow the same rule.
        Parkour parkour = ParkourManager.getInstance().getOrCreateParkour(name);
        // The offset moves from the block's corner to the middle of its top face: a plate at (10,
        // 64, -3) stores the start at (10.5, 65, -3.5). A block's location carries zero yaw and
        // pitch, so the start does not take the player's facing.
        parkour.setStartLocation(target.getLocation().add(0.5, 1, 0.5));
        
        // Set default start hologram text if empty
        if (parkour.getStartHologram().getLines().isEmpty()) {
            // Filling in only an empty line list keeps any text set earlier with sethologram when
            // the start is moved again. A fresh parkour gets a bold yellow Start line and its name
            // in aqua.
            parkour.getStartHologram().addLine("&e&lStart");
            parkour.getStartHologram().addLine("&b" + name);
        }
        
        // Saving comes before the hologram rebuild. The remove-then-create pair drops whatever
        // this parkour currently shows and draws it again from the updated model, so the start
        // hologram follows the new plate.
        ParkourManager.getInstance().saveParkours();
        HologramManager.getInstance().removeParkourHolograms(name);
        HologramManager.getInstance().createParkourHolograms(parkour);

        sendMessage(sender, "admin.setstart", singletonMap("%parkour%", name));
        return true;
    }

    /**
     * Same steps as handleSetStart, but for the end location, with the usage.setend and
     * admin.setend keys and Finish as the default heading.
     */
    private boolean handleSetEnd(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        if (args.length < 2) {
            sendMessage(sender, "usage.setend");
            return true;
        }

        Player player = (Player) sender;
        Block target = getTargetBlock(player);
        if (target == null || !isGoldPlate(target)) {
            sendMessage(sender, "admin.not-gold-plate");
            return true;
        }

        String name = args[1];
        Parkour parkour = ParkourManager.getInstance().getOrCreateParkour(name);
        parkour.setEndLocation(target.getLocation().add(0.5, 1, 0.5));
        
        // Set default end hologram text if empty
        if (parkour.getEndHologram().getLines().isEmpty()) {
            parkour.getEndHologram().addLine("&e&lFinish");
            parkour.getEndHologram().addLine("&b" + name);
        }
        
        ParkourManager.getInstance().saveParkours();
        HologramManager.getInstance().removeParkourHolograms(name);
        HologramManager.getInstance().createParkourHolograms(parkour);

        sendMessage(sender, "admin.setend", singletonMap("%parkour%", name));
        return true;
    }

    /**
     * Stores the sender's exact standing location, including facing and fractional coordinates,
     * with no plate check. handleReset later teleports players here, so the admin's view direction
     * becomes theirs.
     */
    private boolean handleSetReset(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        if (args.length < 2) {
            sendMessage(sender, "usage.setreset");
            return true;
        }

        Player player = (Player) sender;
        String name = args[1];
        Parkour parkour = ParkourManager.getInstance().getOrCreateParkour(name);
        parkour.setResetLocation(player.getLocation());
        ParkourManager.getInstance().saveParkours();

        sendMessage(sender, "admin.setreset", singletonMap("%parkour%", name));
        return true;
    }

    /**
     * Same pattern as handleSetReset, storing the sender's current location as the parkour's leave
     * location. No holograms are touched.
     */
    private boolean handleSetLeavePosition(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        if (args.length < 2) {
            sendMessage(sender, "usage.setleaveposition");
            return true;
        }

        Player player = (Player) sender;
        String name = args[1];
        Parkour parkour = ParkourManager.getInstance().getOrCreateParkour(name);
        parkour.setLeaveLocation(player.getLocation());
        ParkourManager.getInstance().saveParkours();

        sendMessage(sender, "admin.setleaveposition", singletonMap("%parkour%", name));
        return true;
    }

    /**
     * Appends a checkpoint on the iron plate the player is looking at. Unlike start and end, the
     * parkour must already be known to ParkourManager, or the command stops with
     * parkour-not-found.
     */
    private boolean handleAddCheckpoint(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        if (args.length < 2) {
            sendMessage(sender, "usage.addcheckpoint");
            return true;
        }

        Player player = (Player) sender;
        Block target = getTargetBlock(player);
        if (target == null || !isIronPlate(target)) {
            sendMessage(sender, "admin.not-iron-plate");
            return true;
        }

        String name = args[1];
        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) {
            sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name));
            return true;
        }

        // The new checkpoint's order is the count before adding, so orders run 0, 1, 2 in the
        // order checkpoints are added. With two checkpoints present, the new one gets order 2 and
        // its hologram reads #3.
        int order = parkour.getCheckpoints().size();
        Location checkpointLoc = target.getLocation().add(0.5, 1, 0.5);

        // Set checkpoint rotation to match player
        checkpointLoc.setYaw(player.getLocation().getYaw());
        // Yaw comes from the player, so a teleport back to this checkpoint faces the way the admin
        // was looking. Pitch is set to 0 so the view is level rather than tilted down toward the
        // plate the admin was aiming at.
        checkpointLoc.setPitch(0);

        parkour.addCheckpoint(new Checkpoint(checkpointLoc, order));

        // Set default checkpoint hologram text
        HologramData checkpointHolo = parkour.getCheckpointHologram(order);
        // Clearing before adding the two default lines means the hologram data for this order ends
        // up with just those lines, whatever it held before.
        checkpointHolo.clearLines();
        checkpointHolo.addLine("&e&lCheckpoint");
        checkpointHolo.addLine("&b#" + (order + 1));

        ParkourManager.getInstance().saveParkours();
        // Rebuilt in full, as after setstart, so the new checkpoint hologram appears along with
        // the existing ones.
        HologramManager.getInstance().removeParkourHolograms(name);
        HologramManager.getInstance().createParkourHolograms(parkour);

        sendMessage(sender, "admin.addcheckpoint", singletonMap("%parkour%", name));
        return true;
    }

    /**
     * Accepts two forms: name and command as separate arguments (addendcommand jump say well
     * done), or one argument joined by '#' (addendcommand jump#heal). The second form only works
     * for commands without spaces, because the command line has already been split at spaces.
     */
    private boolean handleAddEndCommand(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (args.length < 2) {
            sendMessage(sender, "usage.addendcommand");
            return true;
        }

        String name;
        String cmd;
        
        if (args.length >= 3) {
            name = args[1];
            // Everything after the parkour name is rejoined with spaces, so 'addendcommand jump
            // say well done' gives name jump and command 'say well done'.
            cmd = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        } else {
            String combined = args[1];
            // The limit of 2 splits at the first '#' only, so 'jump#msg#x' gives name jump and
            // command 'msg#x'. Input without any '#' yields one part and shows the usage.
            String[] parts = combined.split("#", 2);
            if (parts.length < 2) {
                sendMessage(sender, "usage.addendcommand");
                return true;
            }
            name = parts[0];
            cmd = parts[1];
        }

        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) {
            sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name));
            return true;
        }

        parkour.addEndCommand(cmd);
        ParkourManager.getInstance().saveParkours();
        sendMessage(sender, "admin.addendcommand", singletonMap("%parkour%", name));
        return true;
    }

    /**
     * Parses its arguments exactly like handleAddEndCommand, so the same input that added a
     * command names it for removal. Matching against the stored commands is left to
     * Parkour.removeEndCommand.
     */
    private boolean handleRemoveEndCommand(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (args.length < 2) {
            sendMessage(sender, "usage.removeendcommand");
            return true;
        }

        String name;
        String cmd;
        
        if (args.length >= 3) {
            name = args[1];
            cmd = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        } else {
            String combined = args[1];
            String[] parts = combined.split("#", 2);
            if (parts.length < 2) {
                sendMessage(sender, "usage.removeendcommand");
                return true;
            }
            name = parts[0];
            cmd = parts[1];
        }

        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) {
            sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name));
            return true;
        }

        parkour.removeEndCommand(cmd);
        ParkourManager.getInstance().saveParkours();
        sendMessage(sender, "admin.removeendcommand", singletonMap("%parkour%", name));
        return true;
    }

    /**
     * Takes the command only as separate arguments after the name, with no '#' form, so at least
     * three arguments are required.
     */
    private boolean handleSetFirstReward(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (args.length < 3) {
            sendMessage(sender, "usage.setfirstreward");
            return true;
        }

        String name = args[1];
        String cmd = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) {
            sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name));
            return true;
        }

        // Clearing first makes this call replace earlier first-reward commands instead of adding
        // to them.
        parkour.clearFirstRewardCommands();
        parkour.addFirstRewardCommand(cmd);
        ParkourManager.getInstance().saveParkours();
        sendMessage(sender, "admin.setfirstreward", singletonMap("%parkour%", name));
        return true;
    }

    /**
     * Clears the first-reward commands and takes no command argument. Running it on a parkour that
     * has none still saves and reports success.
     */
    private boolean handleRemoveFirstReward(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (args.length < 2) {
            sendMessage(sender, "usage.removefirstreward");
            return true;
        }

        String name = args[1];
        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) {
            sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name));
            return true;
        }

        parkour.clearFirstRewardCommands();
        ParkourManager.getInstance().saveParkours();
        sendMessage(sender, "admin.removefirstreward", singletonMap("%parkour%", name));
        return true;
    }

    /**
     * Flips the current setting instead of taking a value, so running it twice restores the
     * original state. The other flag toggles below follow the same shape.
     */
    private boolean handleToggleFinishRedirect(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (args.length < 2) { sendMessage(sender, "usage.toggle"); return true; }
        String name = args[1];
        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) { sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name)); return true; }
        parkour.setFinishRedirect(!parkour.isFinishRedirect());
        ParkourManager.getInstance().saveParkours();
        // The status is read after the flip, so the message reports the new state.
        sendMessage(sender, "admin.toggle-finish-redirect", mapOf("%parkour%", name, "%status%", parkour.isFinishRedirect() ? "Enabled" : "Disabled"));
        return true;
    }

    private boolean handleToggleLeaveRedirect(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (args.length < 2) { sendMessage(sender, "usage.toggle"); return true; }
        String name = args[1];
        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) { sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name)); return true; }
        parkour.setLeaveRedirect(!parkour.isLeaveRedirect());
        ParkourManager.getInstance().saveParkours();
        sendMessage(sender, "admin.toggle-leave-redirect", mapOf("%parkour%", name, "%status%", parkour.isLeaveRedirect() ? "Enabled" : "Disabled"));
        return true;
    }

    private boolean handleToggleFallback(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (args.length < 2) { sendMessage(sender, "usage.toggle"); return true; }
        String name = args[1];
        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) { sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name)); return true; }
        parkour.setFallbackEnabled(!parkour.isFallbackEnabled());
        ParkourManager.getInstance().saveParkours();
        sendMessage(sender, "admin.toggle-fallback", mapOf("%parkour%", name, "%status%", parkour.isFallbackEnabled() ? "Enabled" : "Disabled"));
        return true;
    }

    /**
     * Expects 'setfallback y <parkour> <height>', e.g. 'setfallback y jump 40'. The literal y is
     * matched case-insensitively; any other word, or a missing argument, shows the usage.
     */
    private boolean handleSetFallback(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (args.length < 4) { sendMessage(sender, "usage.setfallback"); return true; }
        String type = args[1].toLowerCase();
        if (!"y".equals(type)) {
            sendMessage(sender, "usage.setfallback");
            return true;
        }
        String name = args[2];
        int y;
        // Integer.parseInt accepts negative heights such as -20 but rejects decimals like 40.5,
        // which shows the usage instead of saving.
        try { y = Integer.parseInt(args[3]); } catch (NumberFormatException ex) { sendMessage(sender, "usage.setfallback"); return true; }
        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) { sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name)); return true; }
        parkour.setFallbackY(y);
        ParkourManager.getInstance().saveParkours();
        sendMessage(sender, "admin.setfallback", mapOf("%parkour%", name, "%y%", String.valueOf(y)));
        return true;
    }

    private boolean handleToggleDeath(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (args.length < 2) { sendMessage(sender, "usage.toggle"); return true; }
        String name = args[1];
        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) { sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name)); return true; }
        parkour.setDeathEnabled(!parkour.isDeathEnabled());
        ParkourManager.getInstance().saveParkours();
        sendMessage(sender, "admin.toggle-death", mapOf("%parkour%", name, "%status%", parkour.isDeathEnabled() ? "Enabled" : "Disabled"));
        return true;
    }

    /**
     * Sets the requires-items flag to an explicit value rather than flipping it. The value is
     * lowercased first, so TRUE and False are both accepted.
     */
    private boolean handleToggleItems(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (args.length < 3) {
            sender.sendMessage("Usage: /parkour toggleitems <parkour> <true|false>");
            return true;
        }
        String name = args[1];
        String value = args[2].toLowerCase();
        // The parkour is looked up before the value is checked, so an unknown name is reported
        // even when the value is also invalid.
        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) {
            sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name));
            return true;
        }
        boolean enabled;
        if (value.equals("true")) {
            enabled = true;
        } else if (value.equals("false")) {
            enabled = false;
        } else {
            sender.sendMessage("Usage: /parkour toggleitems <parkour> <true|false>");
            return true;
        }
        parkour.setRequiresParkourItems(enabled);
        ParkourManager.getInstance().saveParkours();
        sendMessage(sender, "admin.toggle-items", mapOf("%parkour%", name, "%status%", enabled ? "Enabled" : "Disabled"));
        return true;
    }

    /**
     * Changes a global config setting, not a per-parkour one. With no argument it flips the value
     * reported by isLockingEnabled; with an argument, that argument must be true or false in any
     * letter case.
     */
    private boolean handleToggleLocks(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        boolean current = ConfigManager.getInstance().isLockingEnabled();
        boolean newValue = current;
        if (args.length >= 2) {
            String value = args[1].toLowerCase();
            if (!value.equals("true") && !value.equals("false")) {
                sendMessage(sender, "usage.togglelocks");
                return true;
            }
            newValue = Boolean.parseBoolean(value);
        } else {
            newValue = !current;
        }
        // The new value is written to the locks.enabled key of the loaded config and then saved to
        // disk through the plugin's saveConfig.
        ConfigManager.getInstance().getConfig().set("locks.enabled", newValue);
        ParkourPro.getInstance().saveConfig();
        sendMessage(sender, "admin.toggle-locks", singletonMap("%status%", newValue ? "Enabled" : "Disabled"));
        return true;
    }

    /**
     * The third argument is the permission node to require. Any word accepted by isClearArg
     * removes the requirement instead.
     */
    private boolean handleSetRequiredPermission(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (args.length < 3) { sendMessage(sender, "usage.setrequiredpermission"); return true; }
        String name = args[1];
        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) { sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name)); return true; }
        String permission = args[2];
        if (isClearArg(permission)) {
            parkour.setRequiredPermission(null);
            // The message shows 'none' in place of the clear word typed, so 'off', 'clear' and
            // 'null' all report the same way.
            permission = "none";
        } else {
            parkour.setRequiredPermission(permission);
        }
        ParkourManager.getInstance().saveParkours();
        sendMessage(sender, "admin.set-required-permission", mapOf("%parkour%", name, "%permission%", permission));
        return true;
    }

    /**
     * Links this parkour to another that must be completed first, or clears the link when given a
     * word accepted by isClearArg. An unknown required parkour is reported under its own name and
     * nothing is saved.
     */
    private boolean handleSetRequiredCompletion(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (args.length < 3) { sendMessage(sender, "usage.setrequiredcompletion"); return true; }
        String name = args[1];
        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) { sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name)); return true; }
        String required = args[2];
        if (isClearArg(required)) {
            parkour.setRequiredCompletionParkour(null);
            required = "none";
        } else {
            Parkour requiredParkour = ParkourManager.getInstance().getParkour(required);
            if (requiredParkour == null) { sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", required)); return true; }
            // The stored and reported name comes from the found Parkour rather than the typed
            // argument, so the saved value matches the name ParkourManager holds.
            parkour.setRequiredCompletionParkour(requiredParkour.getName());
            required = requiredParkour.getName();
        }
        ParkourManager.getInstance().saveParkours();
        sendMessage(sender, "admin.set-required-completion", mapOf("%parkour%", name, "%required%", required));
        return true;
    }

    /**
     * Same toggle pattern as handleToggleDeath, applied to the death-respawn setting.
     */
    private boolean handleToggleDeathRespawn(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (args.length < 2) { sendMessage(sender, "usage.toggle"); return true; }
        String name = args[1];
        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) { sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name)); return true; }
        parkour.setDeathRespawnEnabled(!parkour.isDeathRespawnEnabled());
        ParkourManager.getInstance().saveParkours();
        sendMessage(sender, "admin.toggle-death-respawn", mapOf("%parkour%", name, "%status%", parkour.isDeathRespawnEnabled() ? "Enabled" : "Disabled"));
        return true;
    }

    /**
     * Expects 'sethologram <parkour> <start|end|checkpoint|leaderboard> <text>'; for checkpoint, a
     * one-based checkpoint number comes before the text. The text replaces all lines of the chosen
     * hologram.
     */
    private boolean handleSetHologram(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (args.length < 3) { sendMessage(sender, "usage.sethologram"); return true; }
        String name = args[1];
        String type = args[2].toLowerCase();
        
        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) { sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name)); return true; }

        if (args.length < 4) { sendMessage(sender, "usage.sethologram"); return true; }
        String text = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        // Lines are separated by '|', so '&eJump|&bRecord' becomes two lines. String.split drops
        // trailing empty pieces, so 'a|b|' still gives two lines, while 'a||b' keeps an empty
        // middle line.
        List<String> lines = Arrays.asList(text.split("\\|"));

        switch (type) {
            case "start":
                HologramData startHolo = parkour.getStartHologram();
                startHolo.clearLines();
                lines.forEach(startHolo::addLine);
                HologramManager.getInstance().removeParkourHolograms(name);
                HologramManager.getInstance().createParkourHolograms(parkour);
                break;
            case "end":
                HologramData endHolo = parkour.getEndHologram();
                endHolo.clearLines();
                lines.forEach(endHolo::addLine);
                HologramManager.getInstance().removeParkourHolograms(name);
                HologramManager.getInstance().createParkourHolograms(parkour);
                break;
            case "checkpoint":
                // The checkpoint form needs both a number and text, so five arguments. The text
                // parsed above began at the number and is rebuilt below.
                if (args.length < 5) { sendMessage(sender, "usage.sethologram-checkpoint"); return true; }
                int checkpointIndex;
                try {
                    // Admins count checkpoints from 1, and subtracting 1 gives the list index. So
                    // 'checkpoint 1' edits index 0, while 0 or any number past the checkpoint
                    // count is rejected below.
                    checkpointIndex = Integer.parseInt(args[3]) - 1;
                } catch (NumberFormatException e) {
                    sendMessage(sender, "usage.sethologram-checkpoint");
                    return true;
                }
                if (checkpointIndex < 0 || checkpointIndex >= parkour.getCheckpoints().size()) {
                    sender.sendMessage(ConfigManager.getInstance().getPrefixedMessage("admin.invalid-checkpoint"));
                    return true;
                }
                // For checkpoints the text starts after the number, at index 4.
                text = String.join(" ", Arrays.copyOfRange(args, 4, args.length));
                lines = Arrays.asList(text.split("\\|"));
                HologramData cpHolo = parkour.getCheckpointHologram(checkpointIndex);
                cpHolo.clearLines();
                lines.forEach(cpHolo::addLine);
                HologramManager.getInstance().removeParkourHolograms(name);
                HologramManager.getInstance().createParkourHolograms(parkour);
                break;
            case "leaderboard":
                HologramData lbHolo = parkour.getLeaderboardHologram();
                lbHolo.clearLines();
                lines.forEach(lbHolo::addLine);
                // The leaderboard hologram is only refreshed in place, and only when a leaderboard
                // location exists. Without one, the new lines are just saved.
                if (parkour.getLeaderboardLocation() != null) {
                    HologramManager.getInstance().updateLeaderboardHologram(parkour);
                }
                break;
            default:
                sendMessage(sender, "usage.sethologram");
                return true;
        }
        
        // Only the four valid types reach this point. The default branch and failed checkpoint
        // checks return before anything is saved.
        ParkourManager.getInstance().saveParkours();
        sendMessage(sender, "admin.sethologram", mapOf("%parkour%", name, "%type%", type));
        return true;
    }

    /**
     * Moves one hologram to the sender's current position and turns it on. Unlike the plate-based
     * setters, the position is the player's own location, not the centre of a block.
     */
    private boolean handleMoveHologram(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }
        if (args.length < 3) {
            sendPrefixed(sender, "Usage: /parkour movehologram <parkour> <start|end|checkpoint|leaderboard> [checkpoint]");
            return true;
        }

        Player player = (Player) sender;
        String name = args[1];
        String type = args[2].toLowerCase();
        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) {
            sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name));
            return true;
        }

        // Turns on the parkour-wide hologram flag as well as the flag for the chosen hologram.
        parkour.setHologramsEnabled(true);

        switch (type) {
            case "start":
                parkour.setStartHologramEnabled(true);
                parkour.setStartHologramLocation(player.getLocation());
                break;
            case "end":
                parkour.setEndHologramEnabled(true);
                parkour.setEndHologramLocation(player.getLocation());
                break;
            case "checkpoint":
                if (args.length < 4) {
                    sendPrefixed(sender, "Usage: /parkour movehologram <parkour> checkpoint <checkpoint>");
                    return true;
                }
                int cp = 0;
                try {
                    // The number is one-based, as in sethologram, and the check below limits it to
                    // an existing checkpoint index.
                    cp = Integer.parseInt(args[3]) - 1;
                } catch (NumberFormatException e) {
                    sendPrefixed(sender, "Checkpoint must be a number.");
                    return true;
                }
                if (cp < 0 || cp >= parkour.getCheckpoints().size()) {
                    sendMessage(sender, "admin.invalid-checkpoint");
                    return true;
                }
                parkour.enableCheckpointHologram(cp);
                parkour.setCheckpointHologramLocation(cp, player.getLocation());
                break;
            case "leaderboard":
                parkour.setLeaderboardHologramEnabled(true);
                // The leaderboard position is the same leaderboard location that addleaderboard
                // sets.
                parkour.setLeaderboardLocation(player.getLocation());
                break;
            default:
                sendPrefixed(sender, "Usage: /parkour movehologram <parkour> <start|end|checkpoint|leaderboard> [checkpoint]");
                return true;
        }

        // After any successful move, the parkour is saved and all its holograms are rebuilt, so
        // the moved one reappears at its new place.
        ParkourManager.getInstance().saveParkours();
        HologramManager.getInstance().removeParkourHolograms(name);
        HologramManager.getInstance().createParkourHolograms(parkour);

        sendPrefixed(sender, "Hologram moved for " + name + " (" + type + ")");
        return true;
    }

    /**
     * Hides holograms by clearing their enabled flags and taking them off display. 'all' covers
     * start, end, leaderboard and every current checkpoint; each other type removes just one
     * hologram.
     */
    private boolean handleRemoveHologram(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (args.length < 3) {
            sendPrefixed(sender, "Usage: /parkour removehologram <parkour> <all|start|end|checkpoint|leaderboard> [checkpoint]");
            return true;
        }

        String name = args[1];
        String type = args[2].toLowerCase();
        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) {
            sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name));
            return true;
        }

        switch (type) {
            case "all":
                parkour.setStartHologramEnabled(false);
                parkour.setEndHologramEnabled(false);
                parkour.setLeaderboardHologramEnabled(false);
                // Loops over the current checkpoints, so every checkpoint hologram is disabled
                // whether or not it was on.
                for (int i = 0; i < parkour.getCheckpoints().size(); i++) {
                    parkour.disableCheckpointHologram(i);
                }
                ParkourManager.getInstance().saveParkours();
                // Once all flags are cleared, every displayed hologram of the parkour is removed
                // in one call, with no rebuild.
                HologramManager.getInstance().removeParkourHolograms(name);
                break;
            case "start":
                parkour.setStartHologramEnabled(false);
                // The single-type branches save first and then remove just the displayed hologram
                // of that type. The null third argument means no checkpoint index.
                ParkourManager.getInstance().saveParkours();
                HologramManager.getInstance().removeHologramByType(name, "start", null);
                break;
            case "end":
                parkour.setEndHologramEnabled(false);
                ParkourManager.getInstance().saveParkours();
                HologramManager.getInstance().removeHologramByType(name, "end", null);
                break;
            case "checkpoint":
                if (args.length < 4) {
                    sendPrefixed(sender, "Usage: /parkour removehologram <parkour> checkpoint <checkpoint>");
                    return true;
                }
                int cp = 0;
                try {
                    cp = Integer.parseInt(args[3]) - 1;
                } catch (NumberFormatException e) {
                    sendPrefixed(sender, "Checkpoint must be a number.");
                    return true;
                }
                if (cp < 0 || cp >= parkour.getCheckpoints().size()) {
                    sendMessage(sender, "admin.invalid-checkpoint");
                    return true;
                }
                parkour.disableCheckpointHologram(cp);
                ParkourManager.getInstance().saveParkours();
                // Passes the zero-based index, so 'removehologram jump checkpoint 2' removes index
                // 1.
                HologramManager.getInstance().removeHologramByType(name, "checkpoint", cp);
                break;
            case "leaderboard":
                parkour.setLeaderboardHologramEnabled(false);
                ParkourManager.getInstance().saveParkours();
                HologramManager.getInstance().removeHologramByType(name, "leaderboard", null);
                break;
            default:
                sendPrefixed(sender, "Usage: /parkour removehologram <parkour> <all|start|end|checkpoint|leaderboard> [checkpoint]");
                return true;
        }

        sendPrefixed(sender, "Hologram removed for " + name + " (" + type + ")");
        return true;
    }

    /**
     * Sets the leaderboard position to where the sender stands and moves the shown leaderboard
     * there through moveLeaderboardHologram, without rebuilding the parkour's other holograms.
     */
    private boolean handleAddLeaderboard(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        if (args.length < 2) {
            sendMessage(sender, "usage.addleaderboard");
            return true;
        }

        Player player = (Player) sender;
        String name = args[1];
        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) {
            sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name));
            return true;
        }

        parkour.setLeaderboardLocation(player.getLocation());
        ParkourManager.getInstance().saveParkours();
        HologramManager.getInstance().moveLeaderboardHologram(parkour);
        sendMessage(sender, "admin.addleaderboard", singletonMap("%parkour%", name));
        return true;
    }

    /**
     * Expects 'setleaderboardsize <parkour> <rows>'. A non-numeric size shows the usage before the
     * parkour is even looked up.
     */
    private boolean handleSetLeaderboardSize(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (args.length < 3) { sendMessage(sender, "usage.setleaderboardsize"); return true; }
        String name = args[1];
        int size;
        try { size = Integer.parseInt(args[2]); } catch (NumberFormatException ex) { sendMessage(sender, "usage.setleaderboardsize"); return true; }
        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) { sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name)); return true; }
        parkour.getLeaderboardHologram().setLeaderboardSize(size);
        // The size is read back after setting and that value is reported, so any adjustment made
        // by setLeaderboardSize shows in the message instead of the number typed.
        int actual = parkour.getLeaderboardHologram().getLeaderboardSize();
        ParkourManager.getInstance().saveParkours();
        // The displayed leaderboard is refreshed only when one has been placed.
        if (parkour.getLeaderboardLocation() != null) HologramManager.getInstance().updateLeaderboardHologram(parkour);
        sendMessage(sender, "admin.setleaderboardsize", mapOf("%parkour%", name, "%size%", String.valueOf(actual)));
        return true;
    }

    /**
     * Deletes a parkour together with its active players, holograms and records, in that order.
     */
    private boolean handleDelete(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (args.length < 2) {
            sendMessage(sender, "usage.delete");
            return true;
        }

        String name = args[1];
        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        if (parkour == null) {
            sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", name));
            return true;
        }

        // Remove all active players
        for (ParkourPlayer pp : ParkourManager.getInstance().getPlayersInParkour(name)) {
            Player p = Bukkit.getPlayer(pp.getUUID());
            // Players are removed while the parkour is still registered, passing false to
            // leaveParkour just as cancel and leave do. Entries whose player is offline or not
            // found are skipped.
            if (p != null && p.isOnline()) ParkourManager.getInstance().leaveParkour(p, false);
        }
        HologramManager.getInstance().removeParkourHolograms(name);
        ParkourManager.getInstance().deleteParkour(name);
        // Records are deleted under the name held by the Parkour object fetched before deletion,
        // not under the typed argument.
        RecordsManager.getInstance().deleteParkourRecords(parkour.getName());

        sendMessage(sender, "admin.parkour-deleted", singletonMap("%parkour%", name));
        if (sender instanceof Player) {
            // Only a player sender hears the success sound; the console gets just the message.
            playSound((Player) sender, "success");
        }
        return true;
    }

    /**
     * Runs in this order: config, then parkours, then all holograms, then the leaderboard update
     * task and the timer display settings. Holograms are reloaded after the parkours they display.
     */
    private boolean handleReload(CommandSender sender) {
        if (!checkPermission(sender)) return true;
        ConfigManager.getInstance().reload();
        ParkourManager.getInstance().loadParkours();
        HologramManager.getInstance().reloadAllHolograms();
        HologramManager.getInstance().startLeaderboardUpdateTask();
        TimerDisplayManager.getInstance().loadConfig();
        sendMessage(sender, "admin.reload");
        return true;
    }

    /**
     * Forwards to the ParkourCreationWizard singleton. 'wizard <name> start' opens a session for
     * that name, while finish and cancel act on the sender's current session and ignore the name.
     */
    private boolean handleWizard(CommandSender sender, String[] args) {
        if (!checkPermission(sender)) return true;
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }
        Player player = (Player) sender;
        ParkourCreationWizard wizard = ParkourCreationWizard.getInstance();

        if (args.length < 2) {
            player.sendMessage("§eUsage: /parkour wizard <name> [start|finish|cancel]");
            player.sendMessage("§7- §estart <name> - Begin wizard for new parkour");
            player.sendMessage("§7- §efinish - Save the parkour after step 4");
            player.sendMessage("§7- §ecancel - Exit wizard and discard changes");
            return true;
        }
        
        String name = args[1];
        // Without a third argument the action is 'info', which no case matches, so the default
        // branch answers with the unknown-action line.
        String action = args.length > 2 ? args[2].toLowerCase() : "info";
        
        switch (action) {
            case "start":
                wizard.startSession(player, name);
                break;
            case "finish":
                // Finalizing refuses by itself while start or end is missing.
                if (wizard.getSession(player.getUniqueId()) != null) {
                    // With no session for the sender, finish does nothing and sends no reply.
                    wizard.finalizeParkour(player, wizard.getSession(player.getUniqueId()));
                }
                break;
            case "cancel":
                wizard.cancelSession(player);
                break;
            default:
                player.sendMessage("§cUnknown wizard action: " + action);
                break;
        }

        return true;
    }

    /**
     * A player command with no permission check. It teleports a player who is in a parkour back to
     * that parkour's reset location; nothing here changes the timer or checkpoint progress.
     */
    private boolean handleReset(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        Player player = (Player) sender;
        ParkourPlayer pp = ParkourManager.getInstance().getPlayer(player.getUniqueId());

        if (!pp.isInParkour()) {
            sendMessage(sender, "parkour.not-in-parkour");
            return true;
        }

        Parkour parkour = ParkourManager.getInstance().getParkour(pp.getCurrentParkour());
        if (parkour == null) {
            sendMessage(sender, "admin.parkour-not-found", singletonMap("%parkour%", String.valueOf(pp.getCurrentParkour())));
            return true;
        }

        if (parkour.getResetLocation() == null) {
            sendMessage(sender, "parkour.reset-missing");
            return true;
        }

        player.teleport(parkour.getResetLocation());
        playSound(player, "reset");
        sendMessage(sender, "parkour.reset");
        return true;
    }

    /**
     * Steps back one checkpoint. The history holds checkpoint indexes, with -1 standing for the
     * start. From [-1, 0, 2], undo drops 2 and returns the player to index 0, reported as #1; from
     * [-1, 0], it returns the player to the start.
     */
    private boolean handleUndoCheckpoint(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        Player player = (Player) sender;
        ParkourPlayer pp = ParkourManager.getInstance().getPlayer(player.getUniqueId());

        if (!pp.isInParkour()) {
            sendMessage(sender, "parkour.not-in-parkour");
            return true;
        }

        Parkour parkour = ParkourManager.getInstance().getParkour(pp.getCurrentParkour());
        if (parkour == null) return true;

        List<Integer> history = pp.getCheckpointHistory();

        // There is nothing to undo when the history is empty or holds only the start marker, [-1].
        if (history.isEmpty() || (history.size() == 1 && history.get(0) == -1)) {
            sendMessage(sender, "parkour.no-checkpoint-undo");
            return true;
        }

        // Remove the last completed checkpoint
        history.remove(history.size() - 1);

        // Get the previous checkpoint (or -1 for start); undoCheckpoint drops the same entry from
        // the player's own history, so a second undo steps back further.
        int previousCheckpoint = history.isEmpty() ? -1 : history.get(history.size() - 1);
        pp.undoCheckpoint();

        Location undoLocation;
        if (previousCheckpoint == -1) {
            undoLocation = parkour.getStartLocation();
            sendMessage(sender, "parkour.checkpoint-undo-start");
        } else {
            // The history value is used directly as an index into getCheckpoints, so entries must
            // be zero-based checkpoint positions.
            Checkpoint previousCP = parkour.getCheckpoints().get(previousCheckpoint);
            undoLocation = previousCP.getLocation();
            sendMessage(sender, "parkour.checkpoint-undo", singletonMap("%checkpoint%", String.valueOf(previousCheckpoint + 1)));
        }

        if (undoLocation != null) {
            // Updating the last checkpoint location makes a later /parkour checkpoint return here
            // rather than to the undone checkpoint. A null location skips the teleport, after the
            // history change and the message have already happened.
            pp.setLastCheckpointLocation(undoLocation);
            player.teleport(undoLocation);
            playSound(player, "teleport-back");
        }
        return true;
    }

    /**
     * Teleports the player to the stored last checkpoint location. A player in a parkour who has
     * none yet gets the no-checkpoint message.
     */
    private boolean handleCheckpointTeleport(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        Player player = (Player) sender;
        ParkourPlayer pp = ParkourManager.getInstance().getPlayer(player.getUniqueId());

        if (!pp.isInParkour()) {
            sendMessage(sender, "parkour.not-in-parkour");
            return true;
        }

        if (pp.getLastCheckpointLocation() == null) {
            sendMessage(sender, "parkour.no-checkpoint");
            return true;
        }

        player.teleport(pp.getLastCheckpointLocation());
        playSound(player, "teleport-back");
        sendMessage(sender, "parkour.checkpoint-teleport");
        return true;
    }

    /**
     * Same as handleLeave apart from the reply key; both call leaveParkour with false.
     */
    private boolean handleCancel(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        Player player = (Player) sender;
        ParkourPlayer pp = ParkourManager.getInstance().getPlayer(player.getUniqueId());

        if (!pp.isInParkour()) {
            sendMessage(sender, "parkour.not-in-parkour");
            return true;
        }

        ParkourManager.getInstance().leaveParkour(player, false);
        sendMessage(sender, "parkour.cancel");
        return true;
    }

    /**
     * Only a player who is currently in a parkour can leave. The reply is sent after leaveParkour
     * returns.
     */
    private boolean handleLeave(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        Player player = (Player) sender;
        ParkourPlayer pp = ParkourManager.getInstance().getPlayer(player.getUniqueId());

        if (!pp.isInParkour()) {
            sendMessage(sender, "parkour.not-in-parkour");
            return true;
        }

        ParkourManager.getInstance().leaveParkour(player, false);
        sendMessage(sender, "parkour.leave");
        return true;
    }

    /**
     * With permissions turned off in config, every sender passes, the console included. Otherwise
     * the sender needs the configured admin node; a refused sender is told here, so callers just
     * return true.
     */
    private boolean checkPermission(CommandSender sender) {
        if (!ConfigManager.getInstance().usePermissions()) return true;
        String perm = ConfigManager.getInstance().getAdminPermission();
        if (!sender.hasPermission(perm)) {
            sendMessage(sender, "admin.no-permission");
            return false;
        }
        return true;
    }

    /**
     * Finds the block the player aims at within 5 blocks. It tries newer API calls first and drops
     * to older ones when the server lacks a method, which shows up as NoSuchMethodError or
     * NoClassDefFoundError.
     */
    private Block getTargetBlock(Player player) {
        // Try ray tracing first
        try {
            RayTraceResult result = player.rayTraceBlocks(5);
            // A null result means nothing was hit, and the next lookup is tried. A non-null result
            // is returned as it is.
            if (result != null) return result.getHitBlock();
        } catch (NoSuchMethodError | NoClassDefFoundError e) { /* try below */ }

        // Try exact target block lookup
        try {
            Block block = player.getTargetBlockExact(5);
            if (block != null) return block;
        } catch (NoSuchMethodError | NoClassDefFoundError e) { /* try below */ }

        // Fall back to the legacy target block lookup
        try {
            // With a null set, the legacy call treats only air as transparent and returns the last
            // block checked when nothing solid lies in range. The caller can therefore get air,
            // which then fails the plate check.
            @SuppressWarnings("deprecation")
            Block block = player.getTargetBlock(null, 5);
            return block;
        } catch (Throwable t) { /* give up */ }

        // Reached only when the legacy lookup throws.
        return null;
    }

    /**
     * Compares material names as strings, so both the current name and the older GOLD_PLATE name
     * match without referring to an enum constant that some servers lack.
     */
    private boolean isGoldPlate(Block block) {
        String type = block.getType().name();
        return "LIGHT_WEIGHTED_PRESSURE_PLATE".equals(type) || "GOLD_PLATE".equals(type);
    }

    /**
     * Same string check for iron plates, covering both the current and the older material name.
     */
    private boolean isIronPlate(Block block) {
        String type = block.getType().name();
        return "HEAVY_WEIGHTED_PRESSURE_PLATE".equals(type) || "IRON_PLATE".equals(type);
    }

    /**
     * A null message from ConfigManager ends the call without sending anything. Players get the
     * text through Utils.sendMessage; other senders, such as the console, receive it directly.
     */
    private void sendMessage(CommandSender sender, String path) {
        String msg = ConfigManager.getInstance().getPrefixedMessage(path);
        if (msg == null) return;
        if (sender instanceof Player) {
            Player player = (Player) sender;
            Utils.sendMessage(player, msg);
        } else {
            sender.sendMessage(msg);
        }
    }

    /**
     * Same as the two-argument form, except that getPrefixedMessage swaps placeholder keys such as
     * %parkour% for their values.
     */
    private void sendMessage(CommandSender sender, String path, Map<String, String> replacements) {
        String msg = ConfigManager.getInstance().getPrefixedMessage(path, replacements);
        if (msg == null) return;
        if (sender instanceof Player) {
            Player player = (Player) sender;
            Utils.sendMessage(player, msg);
        } else {
            sender.sendMessage(msg);
        }
    }

    /**
     * For hard-coded texts that have no message key: the configured prefix is put in front and the
     * text is sent unchanged, with no null check.
     */
    private void sendPrefixed(CommandSender sender, String text) {
        sender.sendMessage(ConfigManager.getInstance().getPrefix() + text);
    }

    /**
     * Returns a mutable HashMap rather than Collections.singletonMap; callers pass it straight to
     * sendMessage.
     */
    private Map<String, String> singletonMap(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * If two keys are equal, the later value wins, as with any HashMap put.
     */
    private Map<String, String> mapOf(String k1, String v1, String k2, String v2) {
        Map<String, String> map = new HashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }

    private Map<String, String> mapOf(String k1, String v1, String k2, String v2, String k3, String v3) {
        Map<String, String> map = new HashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        return map;
    }

    /**
     * Case-insensitive, so 'None', 'OFF' and 'Clear' all clear a setting; null counts as clear as
     * well.
     */
    private boolean isClearArg(String value) {
        if (value == null) return true;
        String normalized = value.toLowerCase();
        return normalized.equals("none") || normalized.equals("off") || normalized.equals("clear") || normalized.equals("null");
    }

    /**
     * The sound types passed here are success, reset and teleport-back; turning them into actual
     * sounds is left to SoundUtil.
     */
    private void playSound(Player player, String type) {
        SoundUtil.playSound(player, type);
    }

    /**
     * Suggests by argument position: subcommand names first, then parkour names or fixed words for
     * the second and third arguments. Every list is filtered by a case-insensitive prefix of what
     * has been typed.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> suggestions = new ArrayList<>();

        if (args.length == 1) {
            // Some entries are camel case. The prefix filter lowercases both sides, and onCommand
            // lowercases the chosen name, so these still dispatch.
            List<String> commands = Arrays.asList(
                    "setstart", "setend", "setreset", "setleaveposition", "addcheckpoint",
                    "addendcommand", "removeendcommand",
                    "setfirstreward", "removefirstreward",
                    "toggleFinishRedirect", "toggleLeaveRedirect", "toggleFallback",
                    "setfallback", "toggleDeath", "toggleItems", "togglelocks",
                    "setrequiredpermission", "setrequiredcompletion",
                    "sethologram", "movehologram", "removehologram", "addleaderboard",
                    "setleaderboardsize", "delete", "reload", "reset",
                    "checkpoint", "undocheckpoint", "cancel", "leave");
            return commands.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // For the second argument, reload gets no suggestions, togglelocks and setfallback get
        // their fixed words, and every other subcommand is offered parkour names.
        if (args.length == 2 && !args[0].equalsIgnoreCase("reload")) {
            if (args[0].equalsIgnoreCase("addendcommand") || args[0].equalsIgnoreCase("removeendcommand")
                    || args[0].equalsIgnoreCase("setfirstreward") || args[0].equalsIgnoreCase("removefirstreward")) {
                 return ParkourManager.getInstance().getParkours().stream()
                        .map(p -> p.getName())
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (args[0].equalsIgnoreCase("togglelocks")) {
                List<String> booleans = Arrays.asList("true", "false");
                return booleans.stream()
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (args[0].equalsIgnoreCase("setfallback")) {
                List<String> types = Arrays.asList("y");
                return types.stream()
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
             } else {
                return ParkourManager.getInstance().getParkours().stream()
                        .map(Parkour::getName)
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }

        if (args.length == 3) {
            if (args[0].equalsIgnoreCase("setfallback")) {
                return ParkourManager.getInstance().getParkours().stream()
                        .map(Parkour::getName)
                        .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (args[0].equalsIgnoreCase("setrequiredcompletion")) {
                // 'none' is added beside the parkour names so the clear word can be completed as
                // well.
                List<String> parkours = ParkourManager.getInstance().getParkours().stream()
                        .map(Parkour::getName)
                        .collect(Collectors.toList());
                parkours.add("none");
                return parkours.stream()
                        .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (args[0].equalsIgnoreCase("setrequiredpermission")) {
                List<String> options = Arrays.asList("none");
                return options.stream()
                        .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (args[0].equalsIgnoreCase("sethologram")
                    || args[0].equalsIgnoreCase("movehologram") || args[0].equalsIgnoreCase("removehologram")) {
                // The same four types are offered for sethologram, movehologram and
                // removehologram.
                List<String> types = Arrays.asList("start", "end", "checkpoint", "leaderboard");
                return types.stream()
                        .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (args[0].equalsIgnoreCase("toggleitems")) {
                List<String> booleans = Arrays.asList("true", "false");
                return booleans.stream()
                        .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }

        // Returns an empty list, not null, for every other position, so Bukkit does not fall back
        // to suggesting online player names.
        return suggestions;
    }
}
