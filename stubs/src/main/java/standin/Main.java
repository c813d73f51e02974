// Stand-in server implementation for tests and the start: not a real server, see README.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.boss.BossBar;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent;
import dev.lone.itemsadder.api.FontImages.FontImageWrapper;
import me.clip.placeholderapi.PlaceholderAPI;

/**
 * The start: runs the stand-in server with the plug-in in the folder server/ and reads line
 * commands from stdin until "stop" or end of input. Lines that are not harness commands run as
 * console commands. See README for the list.
 */
public final class Main {
    private static final String HELP = String.join(System.lineSeparator(),
            "Commands (others run as console commands, e.g. 'parkour list'):",
            "  join <name> [op]            block <x> <y> <z> <MATERIAL>",
            "  look <player> <x> <y> <z>   move <player> <x> <y> <z>",
            "  chat <player> <text...>     use <player> <slot> [left]",
            "  place <player> <slot>       drop <player> <slot>",
            "  invdrop <player> <slot>     fly <player>",
            "  die <player>                respawn <player>",
            "  quit <player>               wait <ticks>",
            "  papi <player> <text...>     inventory <player>",
            "  bossbars <player>           holograms <player>",
            "  tab <player> <text...>      chunk <cx> <cz>",
            "  give <player> <MATERIAL> [amount]",
            "  perm <player> <permission>  allowflight <player>",
            "  teleport <player> <x> <y> <z> <CAUSE>",
            "  prefix <player> <text...>   fontimage <name> <text>",
            "  help                        stop");

    private final StandinServer server;

    private Main(StandinServer server) {
        this.server = server;
    }

    /** Starts the server in server/ (or the folder given as first argument) and serves stdin. */
    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "server");
        StandinServer server = StandinServer.create(dir);
        server.echo = true;
        try {
            // Soft dependencies of the plug-in, enabled before it
            server.enablePlugin(server.addPlugin("LuckPerms"));
            server.enablePlugin(server.addPlugin("ItemsAdder"));
            server.enablePlugin(server.loadPlugin());
            Main main = new Main(server);
            main.settle();
            System.out.println("[Standin] Ready. Type 'help' for the commands, 'stop' to end.");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                // Trailing spaces stay: "tab" completes after them
                line = line.stripLeading();
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                if (line.trim().equalsIgnoreCase("stop")) {
                    break;
                }
                try {
                    main.run(line);
                } catch (RuntimeException e) {
                    System.out.println("[Standin] Error: " + e);
                }
                main.settle();
            }
        } finally {
            server.stop();
            System.out.println("[Standin] Stopped.");
        }
    }

    /** Lets queued work land: two ticks, then ticks until async work is done (at most 3 s). */
    private void settle() {
        server.ticks(2);
        server.settle(3000);
    }

    private void run(String line) {
        String[] w = line.split("\\s+");
        String cmd = w[0].toLowerCase(Locale.ROOT);
        switch (cmd) {
            case "help":
                System.out.println(HELP);
                return;
            case "join": {
                need(w, 2);
                StandinPlayer p = server.join(w[1]);
                if (w.length > 2 && w[2].equalsIgnoreCase("op")) {
                    p.setOp(true);
                }
                say(p.getName() + " joined at " + where(p.getLocation()) + (p.isOp() ? " (op)" : ""));
                return;
            }
            case "block":
                need(w, 5);
                Material m = Material.matchMaterial(w[4]);
                if (m == null) {
                    say("Unknown material " + w[4]);
                    return;
                }
                server.world().setBlock(i(w[1]), i(w[2]), i(w[3]), m);
                say("Block " + w[1] + " " + w[2] + " " + w[3] + " is " + m);
                return;
            case "wait":
                need(w, 2);
                server.ticks(i(w[1]));
                return;
            case "chunk":
                need(w, 3);
                server.world().loadChunk(i(w[1]), i(w[2]));
                say("Chunk " + w[1] + " " + w[2] + " unloaded and loaded again");
                return;
            case "fontimage":
                need(w, 3);
                FontImageWrapper.register(w[1], rest(line, 2));
                say("Font image :" + w[1] + ": is " + rest(line, 2) + "; ItemsAdder data loaded");
                server.getPluginManager().callEvent(new ItemsAdderLoadDataEvent());
                return;
            default:
                break;
        }
        if (!isPlayerCommand(cmd)) {
            server.console(line);
            return;
        }
        need(w, 2);
        StandinPlayer p = server.player(w[1]);
        if (p == null) {
            say("No player named " + w[1] + " is online");
            return;
        }
        switch (cmd) {
            case "look":
                need(w, 5);
                p.lookAt(i(w[2]), i(w[3]), i(w[4]));
                return;
            case "move":
                need(w, 5);
                if (!p.moveTo(d(w[2]), d(w[3]), d(w[4]))) {
                    say(p.getName() + " did not move (now at " + where(p.getLocation()) + ")");
                }
                return;
            case "chat":
                need(w, 3);
                p.chat(rest(line, 2));
                return;
            case "use":
                need(w, 3);
                p.use(i(w[2]), !(w.length > 3 && w[3].equalsIgnoreCase("left")));
                return;
            case "place":
                need(w, 3);
                say(p.place(i(w[2])) ? "Placed" : "Not placed");
                return;
            case "drop":
                need(w, 3);
                say(p.drop(i(w[2])) != null ? "Dropped" : "Not dropped");
                return;
            case "invdrop":
                need(w, 3);
                say(p.dropFromInventory(i(w[2])) != null ? "Dropped" : "Not dropped");
                return;
            case "fly":
                say(p.fly() ? p.getName() + " is flying" : p.getName() + " is not flying");
                return;
            case "die":
                p.die();
                return;
            case "respawn":
                p.respawn();
                say(p.getName() + " respawned at " + where(p.getLocation()));
                return;
            case "quit":
                p.quit();
                return;
            case "papi":
                need(w, 3);
                say(PlaceholderAPI.setPlaceholders(p, rest(line, 2)));
                return;
            case "inventory":
                inventory(p);
                return;
            case "bossbars":
                List<BossBar> bars = server.bossBarsOf(p);
                if (bars.isEmpty()) {
                    say("No boss bars");
                }
                for (BossBar bar : bars) {
                    say(String.format(Locale.ROOT, "Boss bar: %s (%.2f)", plain(bar.getTitle()), bar.getProgress()));
                }
                return;
            case "holograms":
                holograms(p);
                return;
            case "tab": {
                need(w, 3);
                // The client sends the typed text after "tab <player> " as it stands, spaces included
                String[] typed = line.replaceFirst("^\\S+\\s+\\S+\\s+/?", "").split(" ", -1);
                PluginCommand command = server.getPluginCommand(typed[0]);
                List<String> completions = command == null || typed.length < 2 ? List.of()
                        : command.tabComplete(p, typed[0], Arrays.copyOfRange(typed, 1, typed.length));
                say("Completions: " + String.join(" ", completions));
                return;
            }
            case "give": {
                need(w, 3);
                Material type = Material.matchMaterial(w[2]);
                if (type == null) {
                    say("Unknown material " + w[2]);
                    return;
                }
                // As /give does: into the first empty slot of the main inventory
                for (int slot = 0; slot < 36; slot++) {
                    if (p.getInventory().getItem(slot) == null) {
                        p.getInventory().setItem(slot, new ItemStack(type, w.length > 3 ? i(w[3]) : 1));
                        say("Gave " + type + " to " + p.getName() + " in slot " + slot);
                        return;
                    }
                }
                say("The inventory of " + p.getName() + " is full");
                return;
            }
            case "perm":
                need(w, 3);
                p.addPermission(w[2]);
                say(p.getName() + " has " + w[2]);
                return;
            case "allowflight":
                p.setAllowFlight(true);
                say(p.getName() + " may fly");
                return;
            case "teleport": {
                need(w, 6);
                Location at = p.getLocation();
                Location to = new Location(p.getWorld(), d(w[2]), d(w[3]), d(w[4]), at.getYaw(), at.getPitch());
                boolean moved = p.teleport(to, PlayerTeleportEvent.TeleportCause.valueOf(w[5].toUpperCase(Locale.ROOT)));
                say(moved ? p.getName() + " teleported to " + where(p.getLocation()) : "Teleport of " + p.getName() + " cancelled");
                return;
            }
            case "prefix":
                need(w, 3);
                ((StandinLuckPerms) server.getPluginManager().getPlugin("LuckPerms")).setPrefix(p.getUniqueId(), rest(line, 2));
                say(p.getName() + " has the prefix " + rest(line, 2));
                return;
            default:
                throw new IllegalStateException(cmd);
        }
    }

    private static boolean isPlayerCommand(String cmd) {
        return Arrays.asList("look", "move", "chat", "use", "place", "drop", "invdrop", "fly", "die",
                "respawn", "quit", "papi", "inventory", "bossbars", "holograms", "tab", "give", "perm",
                "allowflight", "teleport", "prefix").contains(cmd);
    }

    private void inventory(StandinPlayer p) {
        ItemStack[] contents = p.getInventory().getContents();
        boolean any = false;
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item == null) {
                continue;
            }
            any = true;
            StringBuilder s = new StringBuilder("Slot " + slot + ": " + item.getType() + " x" + item.getAmount());
            if (item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                if (meta.hasDisplayName()) {
                    s.append(" \"").append(plain(meta.getDisplayName())).append('"');
                }
            }
            say(s.toString());
        }
        if (!any) {
            say("Inventory of " + p.getName() + " is empty");
        }
        say("Flight: allowed=" + p.getAllowFlight() + " flying=" + p.isFlying() + ", at " + where(p.getLocation()));
    }

    /** Named armor stands in the player's world that the player can see, nearest first. */
    private void holograms(StandinPlayer p) {
        List<Entity> seen = new ArrayList<>();
        for (Entity e : p.getWorld().getEntities()) {
            if (e instanceof ArmorStand && e.getCustomName() != null && e.isCustomNameVisible() && p.canSee(e)) {
                seen.add(e);
            }
        }
        Location at = p.getLocation();
        seen.sort((a, b) -> {
            int byDistance = Double.compare(a.getLocation().distanceSquared(at), b.getLocation().distanceSquared(at));
            return byDistance != 0 ? byDistance : Double.compare(b.getLocation().getY(), a.getLocation().getY());
        });
        if (seen.isEmpty()) {
            say("No holograms in sight");
        }
        for (Entity e : seen) {
            say(String.format(Locale.ROOT, "%6.1fm  %s  %s", e.getLocation().distance(at), where(e.getLocation()),
                    plain(e.getCustomName())));
        }
    }

    private static String plain(String s) {
        return s == null ? "" : ChatColor.stripColor(s);
    }

    private static String where(Location l) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", l.getX(), l.getY(), l.getZ());
    }

    private static String rest(String line, int words) {
        String s = line.trim();
        for (int i = 0; i < words; i++) {
            s = s.substring(s.indexOf(' ') + 1).trim();
        }
        return s;
    }

    private static void need(String[] w, int n) {
        if (w.length < n) {
            throw new IllegalArgumentException("missing arguments, see 'help'");
        }
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static void say(String s) {
        System.out.println("> " + s);
    }
}
