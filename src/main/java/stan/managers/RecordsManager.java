/*
 * Stores each player's best time per parkour, both in a database through DatabaseManager when it
 * is connected and in records.yml in the data folder, and reads records back preferring the
 * database. Public methods return CompletableFutures; file work runs on the common pool, and every
 * access to the YAML data is serialised on fileLock. On construction, a missing or record-less
 * records.yml can be seeded by copying records.yml from a sibling plugin folder before the file is
 * loaded.
 */
package stan.managers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import stan.ParkourPro;
import stan.models.ParkourRecord;

public class RecordsManager {
    
    private static RecordsManager instance;
    private final ParkourPro plugin;
    private File file;
    private FileConfiguration data;
    /**
     * Guards data and the file on disk, since local reads and writes run on pool threads; Java
     * monitors are reentrant, so saveFile can take it again inside saveLocalRecord.
     */
    private final Object fileLock = new Object();
    
    private RecordsManager(ParkourPro plugin) 
    {
        this.plugin = plugin;
        initFile();
    }
    
    public static void initialize(ParkourPro plugin) 
    {
        instance = new RecordsManager(plugin);
    }
    
    public static RecordsManager getInstance() {
        return instance;
    }
    
    private void initFile() 
    {
        file = new File(plugin.getDataFolder(), "records.yml");
        // Migration runs before the existence check, so a copied legacy file is what gets loaded
        // below.
        migrateLegacyRecordsIfPresent();
        if (!file.exists()) 
        {
            try 
            {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } 
            catch (IOException e) 
            {
                plugin.getLogger().severe("Could not create records.yml: " + e.getMessage());
            }
        }
        data = YamlConfiguration.loadConfiguration(file);
    }

    private void migrateLegacyRecordsIfPresent() 
    {
        try 
        {
            // Only import if target records.yml is missing or has no records
            boolean needsImport = !file.exists();
            File pluginsDir = plugin.getDataFolder().getParentFile();
            // The source folder is the other of the two plugin names: running as ParkourProLite
            // reads from ParkourPro, and any other name reads from ParkourProLite.
            String otherFolderName = plugin.getName().equalsIgnoreCase("ParkourProLite") ? "ParkourPro" : "ParkourProLite";
            File legacyFile = new File(new File(pluginsDir, otherFolderName), "records.yml");

            if (file.exists() && !needsImport) 
            {
                // Check file has records, if it is empty then import legacy data in    
                YamlConfiguration existing = YamlConfiguration.loadConfiguration(file);
                // A file that exists but has no records key counts as empty, and REPLACE_EXISTING
                // below overwrites it.
                if (!existing.contains("records")) 
                    needsImport = true;
            }

            if (needsImport && legacyFile.exists()) 
            {
                YamlConfiguration legacy = YamlConfiguration.loadConfiguration(legacyFile);
                // Nothing is copied when the legacy file has no records either.
                if (legacy.contains("records")) 
                {
                    file.getParentFile().mkdirs();
                    Files.copy(legacyFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    plugin.getLogger().info("Imported legacy records from " + otherFolderName + ".");
                }
            }
        } 
        catch (Exception ex) 
        {
            // Any failure, including a failed copy, is only logged, and initFile then creates or
            // loads records.yml as usual.
            plugin.getLogger().warning("Could not import legacy records: " + ex.getMessage());
        }
    }
    
    private void saveFile() 
    {
        synchronized (fileLock) 
        {
            try 
            {
                data.save(file);
            } 
            catch (IOException e) 
            {
                plugin.getLogger().severe("Could not save records.yml: " + e.getMessage());
            }
        }
    }
    
    /**
     * Starts the database write, if connected, and the file write at the same time; the returned
     * future completes when both finish, and exceptionally if either fails.
     */
    public CompletableFuture<Void> saveRecord(UUID playerUUID, String playerName, String parkourName, long time) 
    {
        boolean dbAvailable = DatabaseManager.getInstance() != null && DatabaseManager.getInstance().isConnected();
        CompletableFuture<Void> dbFuture = CompletableFuture.completedFuture(null);
        if (dbAvailable) 
            dbFuture = DatabaseManager.getInstance().saveRecord(playerUUID, playerName, parkourName, time);

        CompletableFuture<Void> localFuture = CompletableFuture.runAsync(() -> {
            saveLocalRecord(playerUUID, playerName, parkourName, time);
        });
        
        return CompletableFuture.allOf(dbFuture, localFuture);
    }
    
    public CompletableFuture<ParkourRecord> getRecord(UUID playerUUID, String parkourName) 
    {
        boolean dbAvailable = DatabaseManager.getInstance() != null && DatabaseManager.getInstance().isConnected();
        CompletableFuture<ParkourRecord> dbFuture = CompletableFuture.completedFuture(null);
        if (dbAvailable) 
            dbFuture = DatabaseManager.getInstance().getRecord(playerUUID, parkourName);

        // A null from the database, or no database, falls back to the file; a database future that
        // fails passes its exception on without the fallback.
        return dbFuture.thenCompose(record -> {
            if (record != null) 
                return CompletableFuture.completedFuture(record);
            
            // Fall back to local records
            return CompletableFuture.supplyAsync(() -> {
                return getLocalRecord(playerUUID, parkourName);
            });
        });
    }
    
    public CompletableFuture<List<ParkourRecord>> getTopRecords(String parkourName, int limit) 
    {
        // Try database first (if available and has data)
        boolean dbAvailable = DatabaseManager.getInstance() != null && DatabaseManager.getInstance().isConnected();
        CompletableFuture<List<ParkourRecord>> dbFuture = dbAvailable ? DatabaseManager.getInstance().getTopRecords(parkourName, limit) : CompletableFuture.completedFuture(Collections.emptyList());

        // A null or empty database result falls back to the file, so a database with no rows for
        // this parkour still shows local times.
        return dbFuture.thenCompose(records -> {
            if (records != null && !records.isEmpty()) 
                return CompletableFuture.completedFuture(records);
            
            // Fall back to local records
            return CompletableFuture.supplyAsync(() -> {
                return getLocalTopRecords(parkourName, limit);
            });
        });
    }
    
    private void saveLocalRecord(UUID uuid, String name, String parkour, long time) 
    {
        synchronized (fileLock) 
        {
            // The parkour name is used as given, so its case must match between writes and reads.
            String path = "records." + parkour + "." + uuid.toString();
            // A missing entry reads as Long.MAX_VALUE, so a first time always saves; only a
            // strictly faster time replaces it. Example: stored 45000, a new 45000 is ignored, and
            // 44999 is written with a fresh timestamp.
            long currentBest = data.getLong(path + ".time", Long.MAX_VALUE);

            if (time < currentBest) 
            {
                data.set(path + ".player", name);
                data.set(path + ".time", time);
                data.set(path + ".timestamp", System.currentTimeMillis());
                saveFile();
            }
        }
    }
    
    private ParkourRecord getLocalRecord(UUID uuid, String parkour) 
    {
        synchronized (fileLock) 
        {
            String base = "records." + parkour + "." + uuid.toString();
            if (!data.contains(base)) 
                return null;
            // A missing player name reads as Unknown, and a missing timestamp as the current time.
            return new ParkourRecord(uuid, data.getString(base + ".player", "Unknown"), parkour, data.getLong(base + ".time", Long.MAX_VALUE), data.getLong(base + ".timestamp", System.currentTimeMillis()));
        }
    }
    
    private List<ParkourRecord> getLocalTopRecords(String parkour, int limit) 
    {
        List<ParkourRecord> list = new ArrayList<>();

        synchronized (fileLock) 
        {
            ConfigurationSection section = data.getConfigurationSection("records." + parkour);
            if (section == null) 
                return list;

            for (String key : section.getKeys(false)) 
            {
                try 
                {
                    // Keys that are not UUIDs throw IllegalArgumentException and are skipped.
                    UUID uuid = UUID.fromString(key);
                    String base = "records." + parkour + "." + key;
                    list.add(new ParkourRecord(uuid, data.getString(base + ".player", "Unknown"), parkour, data.getLong(base + ".time", Long.MAX_VALUE), data.getLong(base + ".timestamp", System.currentTimeMillis())));
                }
                catch (IllegalArgumentException ignored) 
                {
                    // Skip invalid keys
                }
            }
        }

        // Sorted fastest first and cut to limit, with a floor of one: a limit of 0 or -3 returns
        // one record. Entries without a time sort last as Long.MAX_VALUE.
        return list.stream().sorted(Comparator.comparingLong(ParkourRecord::getTime)).limit(Math.max(1, limit)).collect(Collectors.toList());
    }
    
    public void deleteParkourRecords(String parkourName) 
    {
        // The database delete is started but not waited on; the file section is removed and saved
        // right away.
        if (DatabaseManager.getInstance() != null && DatabaseManager.getInstance().isConnected()) 
            DatabaseManager.getInstance().deleteRecords(parkourName);
        

        synchronized (fileLock) 
        {
            data.set("records." + parkourName, null);
            saveFile();
        }
    }
}
