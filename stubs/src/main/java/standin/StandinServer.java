// Stand-in server implementation for tests and the start: not a real server, see README.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * A small in-process server for tests and the start: one flat world "world", players joined by
 * the harness, a tick-driven scheduler and real event dispatch. The thread that calls
 * {@link #create(File)} is the main thread; ticks run only there.
 */
public class StandinServer implements Server {
    private static final PrintStream OUT = System.out;

    private final File serverDir;
    private final Thread mainThread;
    private final Logger logger = prefixedLogger("Server");
    private final StandinScheduler scheduler = new StandinScheduler(logger);
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinServicesManager servicesManager = new StandinServicesManager();
    private final StandinItemFactory itemFactory = new StandinItemFactory();
    private final StandinConsole console = new StandinConsole(this);
    private final List<StandinWorld> worlds = new CopyOnWriteArrayList<>();
    private final List<StandinPlayer> players = new CopyOnWriteArrayList<>();
    /** Players who left, by lower-case name: their data is kept for when they join again. */
    private final Map<String, StandinPlayer> leftPlayers = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    /** Declared permission -> its default ("true", "false", "op", "not op"). */
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<StandinBossBar> bossBars = new CopyOnWriteArrayList<>();
    private final List<String> consoleMessages = Collections.synchronizedList(new ArrayList<>());
    private final List<String> ranCommands = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean stopped;

    /** When on, messages to players and the console are printed to stdout. */
    public volatile boolean echo;

    private StandinServer(File serverDir) {
        this.serverDir = serverDir;
        this.mainThread = Thread.currentThread();
        worlds.add(new StandinWorld(this, "world"));
    }

    /**
     * A new server in the folder: sets itself as Bukkit's server, has world "world" and an
     * enabled plain plug-in "PlaceholderAPI"; the calling thread becomes the main thread.
     */
    public static StandinServer create(File serverDir) {
        StandinServer server = new StandinServer(serverDir);
        Bukkit.setServer(server);
        StandinPlugin papi = server.addPlugin("PlaceholderAPI");
        papi.setEnabled(true);
        return server;
    }

    /** create + loadPlugin + enable: the common start. */
    public static StandinServer start(File serverDir) {
        StandinServer server = create(serverDir);
        try {
            server.enablePlugin(server.loadPlugin());
        } catch (RuntimeException | Error e) {
            server.stop();
            throw e;
        }
        return server;
    }

    /** A logger printing "[name] message" to stdout (not to parent handlers). */
    static Logger prefixedLogger(String name) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringBuilder line = new StringBuilder("[").append(name).append("] ");
                if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                    line.append(record.getLevel().getName()).append(": ");
                }
                line.append(record.getMessage());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                synchronized (OUT) {
                    OUT.println(line);
                }
            }

            @Override
            public void flush() {
                OUT.flush();
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    void print(String line) {
        synchronized (OUT) {
            OUT.println(line);
        }
    }

    void checkMainThread(String what) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException(what + " must run on the main thread");
        }
    }

    // ---- plug-ins -------------------------------------------------------------------------

    /**
     * Loads the plug-in described by plugin.yml on the classpath: instantiates its main class,
     * gives it its data folder (serverDir/plugins/name), registers its commands and permission
     * defaults, calls onLoad. Not enabled yet.
     */
    public JavaPlugin loadPlugin() {
        Map<String, Object> description;
        try (InputStream in = StandinServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml on the classpath");
            }
            description = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read plugin.yml", e);
        }
        String name = String.valueOf(description.get("name"));
        String main = String.valueOf(description.get("main"));
        JavaPlugin plugin;
        try {
            Class<? extends JavaPlugin> type = Class.forName(main).asSubclass(JavaPlugin.class);
            plugin = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot load main class " + main, e);
        }
        plugin.init(this, name, new File(new File(serverDir, "plugins"), name));
        registerCommands(plugin, description.get("commands"));
        registerPermissions(description.get("permissions"));
        pluginManager.addPlugin(plugin);
        plugin.onLoad();
        return plugin;
    }

    private void registerCommands(Plugin plugin, Object section) {
        if (!(section instanceof Map)) {
            return;
        }
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) section).entrySet()) {
            String commandName = String.valueOf(entry.getKey());
            PluginCommand command = new PluginCommand(commandName, plugin);
            // Only usage and permission are read; aliases are ignored, so a command is found only
            // by its own name, while Bukkit also registers its aliases.
            if (entry.getValue() instanceof Map) {
                Map<?, ?> details = (Map<?, ?>) entry.getValue();
                if (details.get("usage") != null) {
                    command.setUsage(String.valueOf(details.get("usage")));
                }
                if (details.get("permission") != null) {
                    command.setPermission(String.valueOf(details.get("permission")));
                }
            }
            commands.put(commandName.toLowerCase(Locale.ROOT), command);
        }
    }

    private void registerPermissions(Object section) {
        if (!(section instanceof Map)) {
            return;
        }
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) section).entrySet()) {
            String def = "op";
            if (entry.getValue() instanceof Map && ((Map<?, ?>) entry.getValue()).get("default") != null) {
                def = String.valueOf(((Map<?, ?>) entry.getValue()).get("default")).toLowerCase(Locale.ROOT);
            }
            permissionDefaults.put(String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT), def);
        }
    }

    /** Whether a permission nobody granted explicitly is held, from its declared default (else op only). */
    boolean permissionDefault(String permission, boolean op) {
        String def = permissionDefaults.getOrDefault(permission.toLowerCase(Locale.ROOT), "op");
        switch (def) {
            case "true":
                return true;
            case "false":
                return false;
            case "not op":
            case "notop":
            case "!op":
                return !op;
            default:
                return op;
        }
    }

    /**
     * Adds a present plug-in (not enabled; enable it with {@link #enablePlugin}): the LuckPerms
     * stand-in for "LuckPerms", else a plain one.
     */
    public StandinPlugin addPlugin(String name) {
        File dataFolder = new File(new File(serverDir, "plugins"), name);
        StandinPlugin plugin = "LuckPerms".equals(name) ? new StandinLuckPerms(this, dataFolder)
                : new StandinPlugin(this, name, dataFolder);
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    /** Enables a plug-in: onEnable, then PluginEnableEvent. */
    public void enablePlugin(Plugin plugin) {
        pluginManager.enablePlugin(plugin);
    }

    /** Disables a plug-in: onDisable, its tasks cancelled and listeners dropped. */
    public void disablePlugin(Plugin plugin) {
        pluginManager.disablePlugin(plugin);
    }

    /**
     * Stops the server: disables all plug-ins, cancels tasks, shuts the async pool and clears
     * Bukkit's server so that another can be created.
     */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        try {
            for (Plugin plugin : reversed(pluginManager.getPlugins())) {
                disablePlugin(plugin);
            }
        } finally {
            scheduler.shutdown();
            if (Bukkit.getServer() == this) {
                Bukkit.setServer(null);
            }
        }
    }

    private static List<Plugin> reversed(Plugin[] plugins) {
        List<Plugin> list = new ArrayList<>(List.of(plugins));
        Collections.reverse(list);
        return list;
    }

    // ---- harness --------------------------------------------------------------------------

    /** The world "world". */
    public StandinWorld world() {
        return worlds.get(0);
    }

    /**
     * Joins a player and fires PlayerJoinEvent: a new one (not op) at the world spawn, or one who
     * left, with the same id, inventory, location, permissions and op.
     */
    public StandinPlayer join(String name) {
        checkMainThread("join");
        if (player(name) != null) {
            throw new IllegalStateException(name + " is already online");
        }
        StandinPlayer left = leftPlayers.remove(name.toLowerCase(Locale.ROOT));
        StandinPlayer player = left != null ? left.rejoin() : new StandinPlayer(this, name, world().getSpawnLocation());
        players.add(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, ChatColor.YELLOW + name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null && !event.getJoinMessage().isEmpty()) {
            broadcastMessage(event.getJoinMessage());
        }
        return player;
    }

    /** The online player with that name (case-insensitive), or null. */
    public StandinPlayer player(String name) {
        for (StandinPlayer p : players) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    void quit(StandinPlayer player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, ChatColor.YELLOW + player.getName() + " left the game");
        pluginManager.callEvent(event);
        players.remove(player);
        leftPlayers.put(player.getName().toLowerCase(Locale.ROOT), player);
        if (event.getQuitMessage() != null && !event.getQuitMessage().isEmpty()) {
            broadcastMessage(event.getQuitMessage());
        }
    }

    List<StandinPlayer> onlinePlayers() {
        return new ArrayList<>(players);
    }

    /** Runs a console command line (no leading slash) as the console sender; failures are logged. */
    public void console(String line) {
        checkMainThread("console");
        runCommand(console, line);
    }

    /** Runs a command for a sender as typed; a failure is logged (and told to a player). */
    void runCommand(CommandSender sender, String line) {
        try {
            dispatchCommand(sender, line);
        } catch (CommandException e) {
            logger.log(Level.SEVERE, "Command exception in '" + line + "'", e.getCause() != null ? e.getCause() : e);
            if (sender instanceof Player) {
                sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            }
        }
    }

    /** Messages the console received, colour stripped. */
    public List<String> consoleMessages() {
        synchronized (consoleMessages) {
            return new ArrayList<>(consoleMessages);
        }
    }

    void consoleReceived(String message) {
        for (String line : message.split("\n", -1)) {
            String plain = ChatColor.stripColor(line);
            consoleMessages.add(plain);
            if (echo) {
                print("[Console] " + plain);
            }
        }
    }

    /** Commands that no plug-in owns, as run through dispatchCommand (in order). */
    public List<String> ranCommands() {
        synchronized (ranCommands) {
            return new ArrayList<>(ranCommands);
        }
    }

    /** The scheduler (also for idle checks). */
    @Override
    public StandinScheduler getScheduler() {
        return scheduler;
    }

    /** Runs one tick on the main thread: due sync tasks in order. */
    public void tick() {
        checkMainThread("tick");
        scheduler.tick();
    }

    /** Runs n ticks, sleeping 50 ms before each. */
    public void ticks(int n) {
        for (int i = 0; i < n; i++) {
            sleep(50);
            tick();
        }
    }

    /** Ticks (10 ms apart) until the condition holds or 10 s pass; returns its last value. */
    public boolean await(BooleanSupplier condition) {
        return await(condition, 10_000);
    }

    /** Ticks (10 ms apart) until the condition holds or the time passes; returns its last value. */
    public boolean await(BooleanSupplier condition, long timeoutMillis) {
        checkMainThread("await");
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return condition.getAsBoolean();
            }
            sleep(10);
            tick();
        }
        return true;
    }

    /**
     * Ticks until no async task runs, no one-shot task waits and the common pool (where the
     * plug-in's CompletableFutures run) is quiet, at most the given time.
     */
    public boolean settle(long timeoutMillis) {
        return await(() -> scheduler.idle() && java.util.concurrent.ForkJoinPool.commonPool().isQuiescent(),
                timeoutMillis);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted", e);
        }
    }

    /** Visible boss bars that hold the player. */
    public List<BossBar> bossBarsOf(Player player) {
        List<BossBar> held = new ArrayList<>();
        for (StandinBossBar bar : bossBars) {
            if (bar.isVisible() && bar.getPlayers().contains(player)) {
                held.add(bar);
            }
        }
        return held;
    }

    // ---- Server ---------------------------------------------------------------------------

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public StandinPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandinServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public World getWorld(String name) {
        for (StandinWorld w : worlds) {
            if (w.getName().equals(name)) {
                return w;
            }
        }
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandinPlayer p : players) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Returns a snapshot copy, whereas Bukkit returns a live unmodifiable view of the online
        // players.
        return Collections.unmodifiableList(new ArrayList<>(players));
    }

    @Override
    public int broadcastMessage(String message) {
        int count = 0;
        // Every online player gets the message with no check of the bukkit.broadcast.user
        // permission, which Bukkit requires of broadcast receivers.
        for (StandinPlayer p : players) {
            p.sendMessage(message);
            count++;
        }
        console.sendMessage(message);
        return count + 1;
    }

    /**
     * Runs a command line (no leading slash): a plug-in's command goes to its executor; any other
     * is taken as a vanilla command, recorded in {@link #ranCommands()} and logged.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException {
        checkMainThread("dispatchCommand");
        String line = commandLine.trim();
        if (line.startsWith("/")) {
            line = line.substring(1);
        }
        if (line.isEmpty()) {
            return false;
        }
        String[] parts = line.split(" ", -1);
        String label = parts[0];
        PluginCommand command = getPluginCommand(label);
        // Any label that no plug-in owns counts as run and gives true, whereas Bukkit runs a
        // matching vanilla command or rejects an unknown one and returns false.
        if (command == null) {
            ranCommands.add(line);
            logger.info("ran: " + line);
            return true;
        }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        try {
            command.execute(sender, label.toLowerCase(Locale.ROOT), args);
        } catch (CommandException e) {
            throw e;
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception executing '" + line + "'", t);
        }
        return true;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // The flags are ignored here, while Bukkit applies them to the new bar.
        StandinBossBar bar = new StandinBossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return name == null ? null : commands.get(name.toLowerCase(Locale.ROOT));
    }
}
