/*
 * Bootstraps the plugin: onEnable brings up singleton managers in a fixed order, starting with
 * config, then holograms, parkours, the database and records, and then registers the command
 * executor, the event listener and the optional LuckPerms, ItemsAdder and PlaceholderAPI
 * integrations. onDisable tears these down in roughly reverse order and skips any manager whose
 * getInstance is still null. It saves parkour data before the database link closes. The static
 * instance gives other classes access to the running plugin.
 */
package stan;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import stan.commands.ParkourCommand;
import stan.listeners.PlayerListener;
import stan.managers.ConfigManager;
import stan.managers.DatabaseManager;
import stan.managers.HologramManager;
import stan.managers.LuckPermsHook;
import stan.managers.ParkourManager;
import stan.managers.PluginManager;
import stan.managers.RecordsManager;
import stan.managers.TimerDisplayManager;
import stan.utils.ParkourPlaceholderExpansion;

public class ParkourPro extends JavaPlugin {
    
    private static ParkourPro instance;

    
    @Override
    public void onEnable() {
        // Assigned before any manager is initialized, so getInstance already returns this plugin
        // during their setup.
        instance = this;
        
        // Initialize components
        PluginManager.getInstance().initialize();

        // Config must be loaded before DatabaseManager.initialize, because its constructor reads
        // the table prefix from ConfigManager.
        ConfigManager.initialize(this);
        ConfigManager.getInstance().loadConfigs();
        
        // Initialize LuckPerms hook (prefix display for rank labels), guarded against missing LP.
        try {
            // Throwable is caught rather than Exception, so an Error raised while resolving the
            // LuckPerms classes also falls through to the message below; when the service is
            // simply not registered, initialize leaves the instance null and nothing is logged.
            LuckPermsHook.initialize();
            if (LuckPermsHook.getInstance() != null && LuckPermsHook.getInstance().isAvailable()) {
                getLogger().info("LuckPerms integration enabled!");
            }
        } catch (Throwable t) {
            getLogger().info("LuckPerms not found, rank prefixes will not be displayed.");
        }
        
        // Initialize hologram manager
        HologramManager.initialize(this);

        
        // Cleanup orphaned holograms from previous sessions
        HologramManager.getInstance().cleanupOrphanedHolograms();

        ParkourManager.initialize(this);
        DatabaseManager.initialize(this);
        // connect returns early when MySQL is disabled, and the record queries then return empty
        // results instead of touching a database.
        DatabaseManager.getInstance().connect();

        RecordsManager.initialize(this);

        // Load parkours and holograms
        ParkourManager.getInstance().loadParkours();
        HologramManager.getInstance().reloadAllHolograms();
        HologramManager.getInstance().startLeaderboardUpdateTask();

        TimerDisplayManager.initialize(this);

        // Lite edition: Discord integration disabled.
        getLogger().info("Lite edition: Discord integration disabled.");
        getLogger().info("Lite edition: using legacy armor-stand hologram renderer.");

        // Register commands
        ParkourCommand parkourCommand = new ParkourCommand();
        getCommand("parkour").setExecutor(parkourCommand);
        getCommand("parkour").setTabCompleter(parkourCommand);
        
        // Register listeners
        PlayerListener playerListener = new PlayerListener(this);
        getServer().getPluginManager().registerEvents(playerListener, this);

        // Register ItemsAdder load callback if ItemsAdder is enabled
        Plugin iaPlugin = getServer().getPluginManager().getPlugin("ItemsAdder");
        if (iaPlugin != null && iaPlugin.isEnabled()) {
            playerListener.hookItemsAdder(iaPlugin);
        }
        
        // Register PlaceholderAPI expansion if available
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new ParkourPlaceholderExpansion().register();
            getLogger().info("PlaceholderAPI expansion registered!");
        }
        
        getLogger().info("ParkourPro has been enabled!");
    }
    
    @Override
    public void onDisable() {
        // Shutdown timer display manager first
        if (TimerDisplayManager.getInstance() != null) {
            TimerDisplayManager.getInstance().shutdown();
        }
        
        if (HologramManager.getInstance() != null) {
            HologramManager.getInstance().removeAllHolograms();
        }

        // Parkours are saved before the database disconnects; if enabling stopped early, the null
        // checks let disable skip managers that were never created.
        if (ParkourManager.getInstance() != null) {
            ParkourManager.getInstance().saveParkours();
        }
        if (DatabaseManager.getInstance() != null) {
            DatabaseManager.getInstance().disconnect();
        }
        getLogger().info("ParkourPro has been disabled!");
    }
    
    public static ParkourPro getInstance() {
        return instance;
    }
}
