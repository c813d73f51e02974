/*
 * Keeps the single in-memory registry of parkours, keyed by lower-cased name, and of per-player
 * session state, keyed by UUID, and mirrors the parkours to parkours.yml in the plugin's data
 * folder. loadParkours reads every section under "parkours" into Parkour objects and then asks
 * HologramManager to spawn their holograms. saveParkours rebuilds the whole "parkours" section
 * from memory and writes the file. Location reading shares the worldMissing flag with the load
 * loop, so a parkour that names an unloaded world is remembered and its stored YAML survives the
 * next save. loadParkours must run once after initialize, because saving writes through the file
 * and configuration it sets.
 */
package stan.managers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import stan.ParkourPro;
import stan.models.Checkpoint;
import stan.models.HologramData;
import stan.models.Parkour;
import stan.models.ParkourPlayer;
import stan.utils.ParkourItemUtil;

public class ParkourManager {
    
    /**
     * Set by initialize; getInstance returns null until then, and a second initialize replaces it
     * with an empty manager.
     */
    private static ParkourManager instance;
    private final ParkourPro plugin;
    /**
     * Keyed by the lower-cased parkour name, so lookups ignore case, while each Parkour keeps the
     * name as written, which is also its YAML key on save.
     */
    private final Map<String, Parkour> parkours;
    /**
     * Session state per player UUID; entries are added by getPlayer and stay until removePlayer.
     */
    private final Map<UUID, ParkourPlayer> players;
    /**
     * Both are assigned only by loadParkours, and saveParkours writes through them.
     */
    private File dataFile;
    private FileConfiguration dataConfig;
    // Lower-cased names of parkours that name a world which was not loaded when they were read
    private final Set<String> unloadedWorldParkours = new HashSet<>();
    /**
     * Scratch flag for the parkour being loaded: cleared before its locations are read, raised by
     * either deserialize method when a named world is not loaded, and checked once the parkour is
     * built.
     */
    private boolean worldMissing;
    
    private ParkourManager(ParkourPro plugin) 
    {
        this.plugin = plugin;
        this.parkours = new HashMap<>();
        this.players = new HashMap<>();
    }
    
    public static void initialize(ParkourPro plugin) 
    {
        instance = new ParkourManager(plugin);
    }
    
    public static ParkourManager getInstance() 
    {
        return instance;
    }
    
    public void loadParkours() 
    {
        dataFile = new File(plugin.getDataFolder(), "parkours.yml");

        // Create parkours.yml if it doesnt exist
        if (!dataFile.exists()) 
        {
            try 
            {
                dataFile.createNewFile();
                plugin.getLogger().info("Created new parkours.yml file.");
            } 
            catch (IOException e) 
            {
                plugin.getLogger().log(Level.SEVERE, "Could not create parkours.yml!", e);
                // Returning here happens before the maps are cleared, so the parkours already in
                // memory are kept.
                return;
            }
        }

        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        
        // Clearing first makes a reload drop parkours that were removed from the file, along with
        // stale unloaded-world marks.
        parkours.clear();
        unloadedWorldParkours.clear();
        
        // Reload reflects parkours.yml exactly, without keeping in-memory holograms
        HologramManager.getInstance().removeAllHolograms();

        // Even if it's empty, loading should succeed
        ConfigurationSection parkoursSection = dataConfig.getConfigurationSection("parkours");
        if (parkoursSection == null) 
        {
            plugin.getLogger().info("No parkours found in parkours.yml (empty or no 'parkours' section).");
            // Holograms were already removed above, so an empty file leaves no parkours and no
            // holograms.
            return;
        }
        
        int loadedCount = 0;
        for (String name : parkoursSection.getKeys(false)) 
        {
            ConfigurationSection parkourSection = parkoursSection.getConfigurationSection(name);
            if (parkourSection == null) 
                continue;
            
            Parkour parkour = new Parkour(name);
            // Reset for each parkour, so a missing world in one parkour does not mark the next.
            worldMissing = false;
            
            // Load locations
            if (parkourSection.contains("start")) 
                parkour.setStartLocation(deserializeLocation(parkourSection.getConfigurationSection("start")));
            if (parkourSection.contains("end")) 
                parkour.setEndLocation(deserializeLocation(parkourSection.getConfigurationSection("end")));
            if (parkourSection.contains("reset")) 
                parkour.setResetLocation(deserializeLocation(parkourSection.getConfigurationSection("reset")));
            
            // Load checkpoints
            if (parkourSection.contains("checkpoints")) 
            {
                List<Map<?, ?>> checkpointList = parkourSection.getMapList("checkpoints");
                // A checkpoint's index is its position in the stored list, even when earlier
                // entries are skipped: a list of three whose second entry names an unloaded world
                // yields checkpoints 0 and 2.
                for (int i = 0; i < checkpointList.size(); i++) 
                {
                    @SuppressWarnings("unchecked") // mapList returns a map object, but we know it's a map we made
                    Map<String, Object> checkpointMap = (Map<String, Object>) checkpointList.get(i);
                    Location loc = deserializeLocationFromMap(checkpointMap);
                    if (loc != null) 
                    {
                        parkour.addCheckpoint(new Checkpoint(loc, i));
                    }
                }
            }
            
            // Load settings
            parkour.setFinishRedirect(parkourSection.getBoolean("finish-redirect", false));
            parkour.setLeaveRedirect(parkourSection.getBoolean("leave-redirect", false));
            parkour.setFallbackEnabled(parkourSection.getBoolean("fallback-enabled", false));
            // Applied only when the key exists; saving likewise writes it only when the value is
            // non-null.
            if (parkourSection.contains("fallback-y")) 
            {
                parkour.setFallbackY(parkourSection.getInt("fallback-y"));
            }
            parkour.setDeathEnabled(parkourSection.getBoolean("death-enabled", false));
            // Unlike the other flags, these two default to true when absent.
            parkour.setDeathRespawnEnabled(parkourSection.getBoolean("death-respawn-enabled", true));
            parkour.setRequiresParkourItems(parkourSection.getBoolean("require-parkour-items", true));

            // Both stay null when absent, and saving writes them only when non-null.
            parkour.setRequiredPermission(parkourSection.getString("required-permission", null));
            parkour.setRequiredCompletionParkour(parkourSection.getString("required-completion", null));
            
            // Load leave location
            if (parkourSection.contains("leave")) 
            {
                parkour.setLeaveLocation(deserializeLocation(parkourSection.getConfigurationSection("leave")));
            }
            
            // Load hologram settings
            parkour.setHologramsEnabled(parkourSection.getBoolean("holograms.enabled", true));
            parkour.setStartHologramEnabled(parkourSection.getBoolean("holograms.start-enabled", true));
            parkour.setEndHologramEnabled(parkourSection.getBoolean("holograms.end-enabled", true));
            parkour.setLeaderboardHologramEnabled(parkourSection.getBoolean("holograms.leaderboard-enabled", true));
            
            // Load hologram locations
            if (parkourSection.contains("holograms.start-location")) 
            {
                parkour.setStartHologramLocation(deserializeLocation(
                    parkourSection.getConfigurationSection("holograms.start-location")));
            }
            if (parkourSection.contains("holograms.end-location")) 
            {
                parkour.setEndHologramLocation(deserializeLocation(
                    parkourSection.getConfigurationSection("holograms.end-location")));
            }
            
            // Each listed index goes to disableCheckpointHologram; null entries are skipped.
            List<Integer> disabledCheckpoints = parkourSection.getIntegerList("holograms.checkpoints-disabled");
            if (disabledCheckpoints != null) 
            {
                for (Integer idx : disabledCheckpoints) 
                    if (idx != null) 
                        parkour.disableCheckpointHologram(idx);
            }
            
            ConfigurationSection checkpointLocSection = parkourSection.getConfigurationSection("holograms.checkpoint-locations");
            if (checkpointLocSection != null) 
            {
                // Keys are checkpoint indexes as strings; a non-numeric key is skipped, and so is
                // a location whose world is missing.
                for (String key : checkpointLocSection.getKeys(false)) 
                {
                    try 
                    {
                        int idx = Integer.parseInt(key);
                        Location loc = deserializeLocation(checkpointLocSection.getConfigurationSection(key));
                        if (loc != null) 
                            parkour.setCheckpointHologramLocation(idx, loc);
                    } 
                    catch (NumberFormatException ignored) 
                    {
                        // Skip invalid keys
                    }
                }
            }
            
            // Load custom end commands
            if (parkourSection.contains("end-commands")) 
                parkourSection.getStringList("end-commands").forEach(parkour::addEndCommand);

            // Load reward commands (supports legacy single + new list)
            if (parkourSection.contains("first-reward-command")) 
            {
                // The legacy single-command key is read before the list, so when both exist the
                // old command comes first; a value that is blank after trimming is skipped.
                String old = parkourSection.getString("first-reward-command");
                if (old != null && !old.trim().isEmpty()) 
                    parkour.addFirstRewardCommand(old);
            }
            if (parkourSection.contains("first-reward-commands")) 
                parkourSection.getStringList("first-reward-commands").forEach(parkour::addFirstRewardCommand);

            // Load hologram line text
            if (parkourSection.contains("holograms.start")) 
            {
                List<String> lines = parkourSection.getStringList("holograms.start");
                // An empty list leaves the hologram's existing lines in place instead of clearing
                // them; the same holds for the end, checkpoint and leaderboard lines below.
                if (!lines.isEmpty()) 
                {
                    parkour.getStartHologram().clearLines();
                    lines.forEach(parkour.getStartHologram()::addLine);
                }
            }
            
            if (parkourSection.contains("holograms.end")) 
            {
                List<String> lines = parkourSection.getStringList("holograms.end");
                if (!lines.isEmpty()) 
                {
                    parkour.getEndHologram().clearLines();
                    lines.forEach(parkour.getEndHologram()::addLine);
                }
            }
            
            if (parkourSection.contains("holograms.checkpoints")) 
            {
                ConfigurationSection checkpointHoloSection = parkourSection.getConfigurationSection("holograms.checkpoints");
                if (checkpointHoloSection != null) 
                {
                    for (String key : checkpointHoloSection.getKeys(false)) 
                    {
                        try 
                        {
                            // A non-numeric key is skipped; a numeric key with a non-empty list
                            // replaces that checkpoint hologram's lines.
                            int index = Integer.parseInt(key);
                            List<String> lines = checkpointHoloSection.getStringList(key);
                            if (!lines.isEmpty()) 
                            {
                                HologramData holoData = parkour.getCheckpointHologram(index);
                                holoData.clearLines();
                                lines.forEach(holoData::addLine);
                            }
                        } 
                        catch (NumberFormatException ignored) 
                        {
                            // Skip invalid keys
                        }
                    }
                }
            }
            
            // Lines, size and location are read only when a leaderboard section exists; size
            // defaults to 10 when that section has no size key.
            if (parkourSection.contains("holograms.leaderboard")) 
            {
                List<String> lines = parkourSection.getStringList("holograms.leaderboard.lines");
                if (!lines.isEmpty()) 
                {
                    parkour.getLeaderboardHologram().clearLines();
                    lines.forEach(parkour.getLeaderboardHologram()::addLine);
                }
                int leaderboardSize = parkourSection.getInt("holograms.leaderboard.size", 10);
                parkour.getLeaderboardHologram().setLeaderboardSize(leaderboardSize);
                if (parkourSection.contains("holograms.leaderboard.location")) 
                    parkour.setLeaderboardLocation(deserializeLocation(
                        parkourSection.getConfigurationSection("holograms.leaderboard.location")));
            }
            
            // Stored under the lower-cased name, so of two sections whose names differ only in
            // case, the one read last is kept.
            parkours.put(name.toLowerCase(), parkour);
            if (worldMissing) 
                unloadedWorldParkours.add(name.toLowerCase());
            loadedCount++;
        }
        
        plugin.getLogger().info("Loaded " + loadedCount + " parkour(s).");

        // Spawn holograms for loaded parkours
        for (Parkour parkour : parkours.values()) 
        {
            HologramManager.getInstance().createParkourHolograms(parkour);
        }
    }
    
    public void saveParkours() 
    {
        // Captured before the next line clears the whole section, because it is the only source
        // for the kept sections; every other parkour is rebuilt from memory alone, so keys not
        // held in memory, such as the legacy first-reward-command, and parkours no longer in the
        // map drop out of the file.
        ConfigurationSection stored = dataConfig.getConfigurationSection("parkours");
        dataConfig.set("parkours", null);
        
        for (Parkour parkour : parkours.values()) {
            // The YAML key uses the name as written, not the lower-cased map key.
            String path = "parkours." + parkour.getName();
            // A parkour naming a world that was not loaded keeps its stored section, and what is in
            // memory is written over it, so what could not be read is not lost.
            boolean keepStored = stored != null && unloadedWorldParkours.contains(parkour.getName().toLowerCase());
            if (keepStored) 
                dataConfig.set(path, stored.getConfigurationSection(parkour.getName()));
            
            // Save locations
            if (parkour.getStartLocation() != null) 
                dataConfig.set(path + ".start", serializeLocation(parkour.getStartLocation()));
            if (parkour.getEndLocation() != null) 
                dataConfig.set(path + ".end", serializeLocation(parkour.getEndLocation()));
            if (parkour.getResetLocation() != null) 
                dataConfig.set(path + ".reset", serializeLocation(parkour.getResetLocation()));
            
            // Save checkpoints
            List<Map<String, Object>> checkpointList = new ArrayList<>();
            for (Checkpoint checkpoint : parkour.getCheckpoints()) 
                checkpointList.add(serializeLocation(checkpoint.getLocation()));

            // For a kept section, an empty in-memory list leaves the stored checkpoints alone: if
            // every checkpoint named an unloaded world and none loaded, the stored list survives
            // instead of being replaced by an empty one.
            if (!keepStored || !checkpointList.isEmpty()) 
                dataConfig.set(path + ".checkpoints", checkpointList);
            
            // Save leave location
            if (parkour.getRawLeaveLocation() != null) 
                dataConfig.set(path + ".leave", serializeLocation(parkour.getRawLeaveLocation()));
            
            // Save settings
            dataConfig.set(path + ".finish-redirect", parkour.isFinishRedirect());
            dataConfig.set(path + ".leave-redirect", parkour.isLeaveRedirect());
            dataConfig.set(path + ".fallback-enabled", parkour.isFallbackEnabled());
            if (parkour.getFallbackY() != null) 
            {
                dataConfig.set(path + ".fallback-y", parkour.getFallbackY());
            }
            dataConfig.set(path + ".death-enabled", parkour.isDeathEnabled());
            dataConfig.set(path + ".death-respawn-enabled", parkour.isDeathRespawnEnabled());
            dataConfig.set(path + ".require-parkour-items", parkour.isRequiresParkourItems());

            if (parkour.getRequiredPermission() != null) 
                dataConfig.set(path + ".required-permission", parkour.getRequiredPermission());
            if (parkour.getRequiredCompletionParkour() != null) 
                dataConfig.set(path + ".required-completion", parkour.getRequiredCompletionParkour());
            // End commands are always written, even as an empty list, while an empty
            // reward-command list is set to null, which removes the key.
            dataConfig.set(path + ".end-commands", parkour.getEndCommands());
            dataConfig.set(path + ".first-reward-commands", parkour.getFirstRewardCommands().isEmpty() ? null : parkour.getFirstRewardCommands());
            
            dataConfig.set(path + ".holograms.enabled", parkour.isHologramsEnabled());
            dataConfig.set(path + ".holograms.start-enabled", parkour.isStartHologramEnabled());
            dataConfig.set(path + ".holograms.end-enabled", parkour.isEndHologramEnabled());
            dataConfig.set(path + ".holograms.leaderboard-enabled", parkour.isLeaderboardHologramEnabled());
            
            if (parkour.getStartHologramLocation() != null) 
                dataConfig.set(path + ".holograms.start-location", serializeLocation(parkour.getStartHologramLocation()));
            if (parkour.getEndHologramLocation() != null) 
                dataConfig.set(path + ".holograms.end-location", serializeLocation(parkour.getEndHologramLocation()));
            dataConfig.set(path + ".holograms.start", parkour.getStartHologram().getLines());
            dataConfig.set(path + ".holograms.end", parkour.getEndHologram().getLines());
            // One entry per checkpoint hologram held by the Parkour, keyed by its integer index,
            // matching the numeric keys that loading parses.
            for (Map.Entry<Integer, HologramData> entry : parkour.getCheckpointHolograms().entrySet()) 
                dataConfig.set(path + ".holograms.checkpoints." + entry.getKey(), entry.getValue().getLines());
            
            // Written as a list, the form loading reads back with getIntegerList.
            dataConfig.set(path + ".holograms.checkpoints-disabled", new ArrayList<>(parkour.getDisabledCheckpointHolograms()));
            for (Map.Entry<Integer, Location> entry : parkour.getCheckpointHologramLocations().entrySet()) 
                dataConfig.set(path + ".holograms.checkpoint-locations." + entry.getKey(), serializeLocation(entry.getValue()));
            
            dataConfig.set(path + ".holograms.leaderboard.lines", parkour.getLeaderboardHologram().getLines());
            dataConfig.set(path + ".holograms.leaderboard.size", parkour.getLeaderboardHologram().getLeaderboardSize());
            if (parkour.getLeaderboardLocation() != null) 
                dataConfig.set(path + ".holograms.leaderboard.location", serializeLocation(parkour.getLeaderboardLocation()));
        }
        
        try 
        {
            // A failed write is logged and not rethrown.
            dataConfig.save(dataFile);
        } 
        catch (IOException e) 
        {
            plugin.getLogger().log(Level.SEVERE, "Could not save parkours.yml!", e);
        }
    }
    
    /**
     * The world is stored by name, so the location must have a world; yaw and pitch are read back
     * as doubles and narrowed to float.
     */
    private Map<String, Object> serializeLocation(Location loc) 
    {
        Map<String, Object> map = new HashMap<>();
        map.put("world", loc.getWorld().getName());
        map.put("x", loc.getX());
        map.put("y", loc.getY());
        map.put("z", loc.getZ());
        map.put("yaw", loc.getYaw());
        map.put("pitch", loc.getPitch());
        return map;
    }
    
    /**
     * Returns null for a missing section, a missing world key, or a world that is not loaded; only
     * the last case raises worldMissing. Absent coordinate keys read as 0.
     */
    private Location deserializeLocation(ConfigurationSection section) 
    {
        if (section == null) 
            return null;
        
        String worldName = section.getString("world");
        if (worldName != null && Bukkit.getWorld(worldName) == null) 
            worldMissing = true;
        if (worldName == null || Bukkit.getWorld(worldName) == null) 
            return null;
        
        return new Location(
            Bukkit.getWorld(worldName),
            section.getDouble("x"),
            section.getDouble("y"),
            section.getDouble("z"),
            (float) section.getDouble("yaw"),
            (float) section.getDouble("pitch")
        );
    }
    
    /**
     * Same rules as deserializeLocation, for checkpoint entries that getMapList returns as plain
     * maps, where absent or non-numeric coordinates become 0 through getDouble and getFloat.
     */
    private Location deserializeLocationFromMap(Map<String, Object> map) 
    {
        if (map == null) 
            return null;
        
        String worldName = (String) map.get("world");
        if (worldName != null && Bukkit.getWorld(worldName) == null) 
            worldMissing = true;
        if (worldName == null || Bukkit.getWorld(worldName) == null) 
            return null;
        
        return new Location(
            Bukkit.getWorld(worldName),
            getDouble(map.get("x")),
            getDouble(map.get("y")),
            getDouble(map.get("z")),
            getFloat(map.get("yaw")),
            getFloat(map.get("pitch"))
        );
    }
    
    /**
     * Accepts any Number, since a YAML map may hold an Integer for x: 10 and a Double for x: 10.5;
     * anything else, including null, gives 0.
     */
    private double getDouble(Object obj) 
    {
        if (obj instanceof Number) 
            return ((Number) obj).doubleValue();
        return 0.0;
    }
    
    private float getFloat(Object obj) 
    {
        if (obj instanceof Number) 
            return ((Number) obj).floatValue();
        return 0f;
    }
    
    /**
     * Case-insensitive lookup; returns null when no parkour has that name.
     */
    public Parkour getParkour(String name) 
    {
        return parkours.get(name.toLowerCase());
    }

    // When a parkour is created, default reward commands are added to the parkour
    public Parkour getOrCreateParkour(String name) 
    {
        // computeIfAbsent creates at most one Parkour per lower-cased name, and the default
        // first-reward commands from ConfigManager are added only when it is new, so an existing
        // parkour is returned unchanged. Nothing is saved here.
        return parkours.computeIfAbsent(name.toLowerCase(), k -> {
            Parkour p = new Parkour(name);
            // Prefill with default reward commands from config.yml
            ConfigManager.getInstance().getDefaultFirstRewardCommands().forEach(p::addFirstRewardCommand);
            return p;
        });
    }
    
    public Collection<Parkour> getParkours() 
    {
        // Returns a copy of the values, so callers can iterate while parkours are added or
        // removed.
        return new ArrayList<>(parkours.values());
    }
    
    public ParkourPlayer getPlayer(UUID uuid) 
    {
        // Creates and registers a ParkourPlayer the first time a UUID is asked for, so even a read
        // adds an entry.
        return players.computeIfAbsent(uuid, ParkourPlayer::new);
    }
    
    public void removePlayer(UUID uuid) 
    {
        players.remove(uuid);
    }
    
    public Collection<ParkourPlayer> getActivePlayers() 
    {
        // A copy, so callers can iterate while sessions are added or removed.
        return new ArrayList<>(players.values());
    }
    
    public void deleteParkour(String name) 
    {
        parkours.remove(name.toLowerCase());
        // Dropping the unloaded-world mark keeps the save below from writing the stored section
        // back, so the parkour is gone from the file. Its records are not touched here.
        unloadedWorldParkours.remove(name.toLowerCase());
        saveParkours();
    }



    public List<ParkourPlayer> getPlayersInParkour(String parkourName) 
    {
        List<ParkourPlayer> result = new ArrayList<>();
        for (ParkourPlayer pp : players.values()) 
        {
            // Matches the name each session stores, ignoring case; players with no current parkour
            // are skipped.
            if (pp.getCurrentParkour() != null && pp.getCurrentParkour().equalsIgnoreCase(parkourName)) 
            {
                result.add(pp);
            }
        }
        return result;
    }
    
    public void leaveParkour(Player player, boolean teleportToReset) 
    {
        // Uses players.get rather than getPlayer, so leaving never creates a session; unknown
        // players and players not in a parkour are ignored.
        ParkourPlayer pp = players.get(player.getUniqueId());
        if (pp == null || pp.getCurrentParkour() == null) 
            return;
        
        String parkourName = pp.getCurrentParkour();
        Parkour parkour = getParkour(parkourName);
        if (parkour != null && parkour.getRawLeaveLocation() != null) 
        {
            // Custom leave location set - overrides normal teleport
            player.teleport(parkour.getRawLeaveLocation());
        } 
        else 
        {
            // No custom location set - use default teleport mode
            String mode = ConfigManager.getInstance().getLeaveTeleportMode();
            // With no leave location, mode "start" wins when a start location exists; otherwise
            // reset is used when the mode is "reset", teleportToReset is true or leave-redirect is
            // set, and a reset location exists. Example: mode "start", no start location,
            // teleportToReset true and a reset location set goes to reset. If none apply, or the
            // parkour no longer exists, the player is not moved.
            if (parkour != null) 
            {
                if ("start".equalsIgnoreCase(mode) && parkour.getStartLocation() != null) 
                {
                    player.teleport(parkour.getStartLocation());
                } 
                else if (("reset".equalsIgnoreCase(mode) || teleportToReset || parkour.isLeaveRedirect()) && parkour.getResetLocation() != null) 
                {
                    player.teleport(parkour.getResetLocation());
                }
            }
        }
        
        // Clear items and restore inventory
        ParkourItemUtil.clearParkourItems(player);
        
        // Parkour items are cleared before the saved inventory is restored, and reset runs last,
        // after the session's parkour name was used above.
        if (pp.hasSavedInventoryState()) 
        {
            pp.restoreInventoryState(player);
        }
        
        pp.reset();
    }
}
