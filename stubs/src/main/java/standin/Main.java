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
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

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
            server.enablePlugin(server.loadPlugin());
            Main main = new Main(server);
            main.settle();
            System.out.println("[Standin] Ready. Type 'help' for the commands, 'stop' to end.");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.equalsIgnoreCase("stop")) {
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
            default:
                throw new IllegalStateException(cmd);
        }
    }

    private static boolean isPlayerCommand(String cmd) {
        return Arrays.asList("look", "move", "chat", "use", "place", "drop", "invdrop", "fly", "die",
                "respawn", "quit", "papi", "inventory", "bossbars", "holograms").contains(cmd);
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
