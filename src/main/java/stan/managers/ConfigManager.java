/*
 * Loads the plugin's main config and its chat messages, then serves translated, colorized text and
 * typed settings to the rest of the plugin. A single instance is created by initialize, and
 * loadConfigs must run before any getter, because every getter reads fields that loadConfigs
 * fills. Startup copies the bundled language files into a languages folder, builds built-in
 * English defaults in code, loads the language named by the "language" key, and flattens both
 * message sets into path-keyed caches. Message lookups check the active language, then the English
 * defaults, then return a visible "not found" marker; an empty string disables a message by
 * returning null. The language code actually loaded also selects the time unit labels.
 */
package stan.managers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import stan.ParkourPro;
import stan.utils.Utils;

/**
 * Manages configuration files and messages
 */
public class ConfigManager {
    /**
     * Language codes copied out of the jar on startup, each expected as a resource at
     * languages/<code>.yml. Every code here except en_US has its own case in the four unit label
     * switches below; en_US reaches their default branch.
     */
    private static final String[] BUNDLED_LANGUAGES = {
            "cs_CZ", "da_DK", "de_DE", "el_GR", "en_US", "es_ES",
            "fi_FI", "fr_FR", "hu_HU", "it_IT", "ja_JP", "ko_KR",
            "nl_NL", "no_NO", "pl_PL", "pt_BR", "ro_RO", "ru_RU",
            "sv_SE", "tr_TR", "uk_UA", "zh_CN", "zh_TW"
    };

    /**
     * Stays null until initialize runs, so getInstance called earlier returns null.
     */
    private static ConfigManager instance;

    private final ParkourPro plugin;
    /**
     * Null until loadConfigs runs; nearly every getter below dereferences it, so calling one
     * before loading throws a NullPointerException.
     */
    private FileConfiguration config;
    /**
     * The active language, replaced as a whole by loadLanguage. Lookups go through messageCache
     * rather than this object, except getPrefix, which reads it directly.
     */
    private FileConfiguration messages;
    /**
     * Built-in English messages rebuilt from code on every load and reload, used as the per-key
     * fallback when the active language lacks a string.
     */
    private FileConfiguration defaultMessages;
    /**
     * Leaf values of messages keyed by full dotted path, for example "parkour.start". It must be
     * rebuilt with loadMessageCache whenever messages is replaced, or lookups keep serving the old
     * language.
     */
    private final Map<String, Object> messageCache = new HashMap<>();
    /**
     * Same flattening as messageCache, but for defaultMessages; consulted only when the active
     * language has no string value for a path.
     */
    private final Map<String, Object> defaultMessageCache = new HashMap<>();
    /**
     * Holds the code loadLanguage actually loaded, which can differ from the configured one after
     * a fallback, for example "en_US" when the requested file is missing everywhere. The unit
     * label methods switch on it.
     */
    private String currentLanguageCode = "en_US";

    // Sentinel English strings used to detect if a language file is actually translated.
    private static final String EN_START_SENTINEL = "&aParkour challenge started!";
    /**
     * These are matched with exact string equality in ensureLanguageFileCorrect, so they must stay
     * identical to the parkour.start, parkour.fallback and parkour.cancel texts in
     * createDefaultEnglishMessages; a single changed character there stops the detection from
     * firing.
     */
    private static final String EN_FALLBACK_SENTINEL = "&cYou fell! Teleporting back to checkpoint...";
    private static final String EN_CANCEL_SENTINEL = "&cParkour challenge cancelled!";

    /**
     * Constructor
     * @param plugin Plugin instance
     */
    private ConfigManager(ParkourPro plugin) {
        this.plugin = plugin;
    }

    /**
     * Initialize the config manager
     * @param plugin Plugin instance
     */
    public static void initialize(ParkourPro plugin) {
        // Replaces any earlier instance without loading anything; loadConfigs must be called on
        // the result before messages or settings are read.
        instance = new ConfigManager(plugin);
    }

    /**
     * Get the config manager instance
     * @return ConfigManager instance
     */
    public static ConfigManager getInstance() {
        return instance;
    }

    /**
     * Load all configuration files
     */
    public void loadConfigs() {
        // Save default config
        plugin.saveDefaultConfig();
        // Re-reading from disk after saveDefaultConfig makes config reflect the file as it is now,
        // including one that was just written from the jar.
        plugin.reloadConfig();
        // The platform returns the configuration it holds for the plugin, so config sees later
        // reloads only after this field is reassigned, as reload does.
        config = plugin.getConfig();

        // Extract all bundled language files.
        extractAllLanguageFiles();

        // Build built-in English defaults from code (always available as fallback).
        defaultMessages = createDefaultEnglishMessages();
        // The default cache is filled before the active language is chosen, so it is ready even
        // when loadLanguage ends up using built-in English as the language itself.
        loadDefaultMessageCache();

        // Determine language code; external file takes priority, otherwise fallback to JAR resource.
        String language = config.getString("language", "en_US");
        // The configured value serves both as the file name under languages/ and as the code for
        // unit labels; an unknown value such as "xx_XX" is handled by the fallback chain inside
        // loadLanguage.
        loadLanguage(language);
        // Must follow loadLanguage, since it flattens whatever messages now holds; the cache is
        // cleared first, so nothing from a previous language survives.
        loadMessageCache();
    }

    /**
     * Extract all bundled language files from JAR to folder on server startup
     */
    private void extractAllLanguageFiles() {
        // The folder sits inside the plugin's data folder; mkdirs also creates the data folder
        // itself if it is absent.
        File langDir = new File(plugin.getDataFolder(), "languages");
        if (!langDir.exists()) {
            langDir.mkdirs();
        }

        // Only files that do not exist yet are written, so a language file edited on the server is
        // never overwritten by a restart.
        for (String code : BUNDLED_LANGUAGES) {
            File dest = new File(langDir, code + ".yml");
            if (!dest.exists()) {
                try {
                    // With the replace flag false the platform writes the resource to the same
                    // relative path in the data folder; it throws IllegalArgumentException when
                    // the jar has no such resource.
                    plugin.saveResource("languages/" + code + ".yml", false);
                } catch (IllegalArgumentException e) {
                    // A missing bundled file is logged and the loop moves on to the next code, so
                    // one absent resource does not stop the others from being extracted.
                    plugin.getLogger().warning("Could not extract bundled language: " + code);
                }
            }
        }
    }

    /**
     * Load a language file by code.
     * Priority: external file in languages/ folder → JAR-bundled resource → en_US YAML from JAR → built-in English.
     */
    private void loadLanguage(String languageCode) {
        // Prefer externally-placed / auto-updated file in the languages/ folder
        File externalFile = new File(plugin.getDataFolder(), "languages/" + languageCode + ".yml");
        // The copy in the languages folder wins over the jar, so edits made on the server take
        // effect. If the file parses to few or no keys, each missing path still falls through to
        // the English defaults at lookup.
        if (externalFile.exists()) {
            try {
                messages = YamlConfiguration.loadConfiguration(externalFile);
                // Set only after the file loaded, so unit labels follow the file that is actually
                // in use.
                currentLanguageCode = languageCode;
                plugin.getLogger().info("[Language] Loaded: " + languageCode + ".yml");
                // Returning here skips the jar lookup entirely; the jar is read only when the
                // external file is absent or loading it threw.
                return;
            } catch (Exception e) {
                // After a failure, control falls through to the jar copy of the same code instead
                // of stopping.
                plugin.getLogger().warning("Failed to load language file " + languageCode + ": " + e.getMessage());
            }
        }

        // Fallback: try JAR-bundled resource directly
        FileConfiguration internal = loadInternalLanguageYaml("languages/" + languageCode + ".yml");
        // A code missing from the jar is retried as en_US. Example: "xx_XX" with no external file
        // gives null, logs the warning, loads languages/en_US.yml and sets the code to en_US. A
        // requested en_US that is missing is not retried and goes to the else branch.
        if (internal == null && !"en_US".equals(languageCode)) {
            plugin.getLogger().warning("[Language] '" + languageCode + "' not found, falling back to en_US.");
            internal = loadInternalLanguageYaml("languages/en_US.yml");
            currentLanguageCode = "en_US";
        } else {
            // Also reached when the requested code was found in the jar, and when en_US itself was
            // requested; in the latter case internal may still be null here.
            currentLanguageCode = languageCode;
        }

        // If neither the requested code nor en_US could be read from the jar, the built-in English
        // set becomes the active language and the code is forced back to en_US.
        if (internal != null) {
            messages = internal;
        } else {
            messages = createDefaultEnglishMessages();
            currentLanguageCode = "en_US";
        }

        // Logged for every path that reaches this point, including the built-in fallback, where
        // the text says JAR although nothing came from it.
        plugin.getLogger().info("[Language] Loaded from JAR: " + currentLanguageCode);
    }

    /**
     * Reads a jar resource fully as text and parses it with loadFromString. Returns null both when
     * the resource does not exist and when reading or parsing fails, so callers treat broken and
     * missing resources the same way.
     */
    private FileConfiguration loadInternalLanguageYaml(String resourcePath) {
        InputStream in = plugin.getResource(resourcePath);
        // getResource returns null for a path not packaged in the jar; nothing has been opened
        // yet, so there is nothing to close.
        if (in == null) {
            return null;
        }

        BufferedReader reader = null;
        try {
            // Decoding is fixed to UTF-8, so accented and non-Latin translations read the same
            // whatever the server's default charset is.
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line terminators; appending '\n' to each line rebuilds the text with
            // uniform line endings before parsing.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }

            YamlConfiguration yaml = new YamlConfiguration();
            // Invalid YAML makes loadFromString throw; the catch below turns that into a null
            // return and a warning.
            yaml.loadFromString(sb.toString());
            return yaml;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to read internal language resource " + resourcePath + ": " + e.getMessage());
            return null;
        } finally {
            // Closing the reader also closes the stream it wraps; the separate close of in covers
            // the case where the reader was never built. Both close failures are ignored because
            // the result has already been decided.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ignored) {
            }
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Create default English messages programmatically
     * @return FileConfiguration with default English messages
     */
    private YamlConfiguration createDefaultEnglishMessages() {
        // Every message the plugin can show without a language file. Dotted paths become nested
        // sections, which the caches flatten back into full paths. Texts keep their raw & codes
        // and %name% placeholders; placeholders are swapped literally by getMessage with a map,
        // and the text is passed to Utils.colorize only at lookup time.
        YamlConfiguration yaml = new YamlConfiguration();
        // getPrefix reads this key directly from the configurations rather than from the caches.
        yaml.set("prefix", "&8[&6ParkourPro&8] &r");
        // Must stay equal to EN_START_SENTINEL for the English-content check in
        // ensureLanguageFileCorrect.
        yaml.set("parkour.start", "&aParkour challenge started!");
        yaml.set("parkour.start-help", "&aUse &e/parkour checkpoint &ato teleport or &e/parkour cancel &ato cancel!");
        yaml.set("parkour.checkpoint", "&aCheckpoint &e%checkpoint% &areached!");
        yaml.set("parkour.checkpoint-teleport", "&aTeleported to last checkpoint!");
        yaml.set("parkour.checkpoint-undo", "&eBack to checkpoint &6%checkpoint%&e.");
        yaml.set("parkour.checkpoint-undo-start", "&eBack to the start.");
        yaml.set("parkour.no-checkpoint", "&cYou haven't reached any checkpoint yet!");
        yaml.set("parkour.no-checkpoint-undo", "&cThere is no checkpoint to undo.");
        yaml.set("parkour.must-complete-checkpoints", "&cYou must complete all checkpoints! &7(&e%completed%&7/&e%total%&7)");
        yaml.set("parkour.finish", "&a&lCongratulations! &aYou finished &e%parkour% &ain &e%time%");
        yaml.set("parkour.finish-new-record", "&a&lNEW RECORD! &aYou finished &e%parkour% &ain &e%time%");
        yaml.set("parkour.finish-not-record", "&aYou finished &e%parkour% &ain &e%time% &7(Record: &e%record%&7)");
        yaml.set("parkour.reset", "&eYou have been teleported to the reset location.");
        yaml.set("parkour.reset-missing", "&cThis parkour has no reset location.");
        // Must stay equal to EN_CANCEL_SENTINEL.
        yaml.set("parkour.cancel", "&cParkour challenge cancelled!");
        yaml.set("parkour.leave", "&eYou left the parkour.");
        yaml.set("parkour.bed-confirm", "&eDouble-click the bed to confirm leaving the parkour");
        // Must stay equal to EN_FALLBACK_SENTINEL.
        yaml.set("parkour.fallback", "&cYou fell! Teleporting back to checkpoint...");
        yaml.set("parkour.already-in-parkour", "&cYou are already in a parkour!");
        yaml.set("parkour.not-in-parkour", "&cYou are not in a parkour!");
        yaml.set("parkour.locked-permission", "&cYou do not have permission to start this parkour.");
        yaml.set("parkour.locked-completion", "&cYou must complete &e%required% &cbefore starting this parkour.");
        yaml.set("anticheat.fly-detected", "&cFlying detected! Reset to checkpoint.");
        yaml.set("anticheat.teleport-detected", "&cTeleport detected! Reset to checkpoint.");
        yaml.set("admin.setstart", "&aStart set for parkour: &e%parkour%");
        yaml.set("admin.setend", "&aEnd set for parkour: &e%parkour%");
        yaml.set("admin.setreset", "&aReset location set for parkour: &e%parkour%");
        yaml.set("admin.setleaveposition", "&aLeave position set for parkour: &e%parkour%");
        yaml.set("admin.setfallback", "&aFallback Y for &e%parkour% &aset to &e%y%");
        yaml.set("admin.addcheckpoint", "&aCheckpoint added to parkour: &e%parkour%");
        yaml.set("admin.invalid-checkpoint", "&cInvalid checkpoint number.");
        yaml.set("admin.addendcommand", "&aEnd command added to parkour: &e%parkour%");
        yaml.set("admin.removeendcommand", "&aEnd command removed from parkour: &e%parkour%");
        yaml.set("admin.addfirstreward", "&aFirst reward set for parkour: &e%parkour%");
        yaml.set("admin.setfirstreward", "&aFirst reward command set for parkour: &e%parkour%");
        yaml.set("admin.removefirstreward", "&aFirst reward removed from parkour: &e%parkour%");
        yaml.set("admin.reload", "&aParkours reloaded successfully!");
        yaml.set("admin.parkour-not-found", "&cParkour not found: &e%parkour%");
        yaml.set("admin.parkour-deleted", "&aParkour &e%parkour% &adeleted!");
        yaml.set("admin.no-permission", "&cYou don't have permission!");
        yaml.set("admin.not-gold-plate", "&cMust be a gold pressure plate!");
        yaml.set("admin.not-iron-plate", "&cMust be an iron pressure plate!");
        yaml.set("admin.sethologram", "&aHologram updated for &e%parkour% &a(&e%type%&a)");
        yaml.set("admin.addleaderboard", "&aLeaderboard created for &e%parkour%");
        yaml.set("admin.setleaderboardsize", "&aLeaderboard size for &e%parkour% &aset to &e%size%");
        yaml.set("admin.toggle-death", "&aDeath handling for &e%parkour%&a: &e%status%");
        yaml.set("admin.toggle-death-respawn", "&aRespawn at checkpoint for &e%parkour%&a: &e%status%");
        yaml.set("admin.toggle-fallback", "&aFallback for &e%parkour%&a: &e%status%");
        yaml.set("admin.toggle-finish-redirect", "&aFinish redirect for &e%parkour%&a: &e%status%");
        yaml.set("admin.toggle-items", "&aParkour items for &e%parkour%&a: &e%status%");
        yaml.set("admin.toggle-leave-redirect", "&aLeave redirect for &e%parkour%&a: &e%status%");
        yaml.set("admin.toggle-locks", "&aParkour locks are now &e%status%&a.");
        yaml.set("admin.set-required-permission", "&aRequired permission for &e%parkour% &aset to &e%permission%");
        yaml.set("admin.set-required-completion", "&aRequired completion for &e%parkour% &aset to &e%required%");
        yaml.set("admin.reset-missing", "&cReset location not set. Use &e/parkour setreset <name>");
        // One string holding embedded \n breaks, so a single lookup returns the whole multi-line
        // help block.
        yaml.set("usage.main", "&6Parkour commands:\n&e/parkour checkpoint|reset|undocheckpoint|cancel|leave &7- during a run\n&e/parkour setstart|setend|addcheckpoint <name> &7- look at a plate\n&e/parkour setreset|setleaveposition <name> &7- at your position\n&e/parkour wizard <name> start|finish|cancel\n&e/parkour togglefinishredirect|toggleleaveredirect|togglefallback|toggledeath|toggledeathrespawn <name>\n&e/parkour setfallback y <name> <Y>&7, &e/parkour toggleitems <name> <true|false>\n&e/parkour togglelocks [true|false]&7, &e/parkour setrequiredpermission|setrequiredcompletion <name> <value|none>\n&e/parkour addendcommand|removeendcommand <name> <command>&7, &e/parkour setfirstreward|removefirstreward <name> [command]\n&e/parkour sethologram|movehologram|removehologram <name> <type> ...\n&e/parkour addleaderboard <name>&7, &e/parkour setleaderboardsize <name> <1-50>\n&e/parkour delete <name>&7, &e/parkour reload");
        yaml.set("usage.setstart", "&eUsage: /parkour setstart <name>");
        yaml.set("usage.setend", "&eUsage: /parkour setend <name>");
        yaml.set("usage.addcheckpoint", "&eUsage: /parkour addcheckpoint <name>");
        yaml.set("usage.setreset", "&eUsage: /parkour setreset <name>");
        yaml.set("usage.setleaveposition", "&eUsage: /parkour setleaveposition <name>");
        yaml.set("usage.delete", "&eUsage: /parkour delete <name>");
        yaml.set("usage.setrequiredpermission", "&eUsage: /parkour setrequiredpermission <parkour> <permission|none>");
        yaml.set("usage.setrequiredcompletion", "&eUsage: /parkour setrequiredcompletion <parkour> <required-parkour|none>");
        yaml.set("usage.toggle", "&eUsage: /parkour <toggle> <parkour>");
        yaml.set("usage.togglelocks", "&eUsage: /parkour togglelocks [true|false]");
        yaml.set("usage.addendcommand", "&eUsage: /parkour addendcommand <parkour> <command>");
        yaml.set("usage.removeendcommand", "&eUsage: /parkour removeendcommand <parkour>");
        yaml.set("usage.addfirstreward", "&eUsage: /parkour addfirstreward <parkour> <command>");
        yaml.set("usage.setfirstreward", "&eUsage: /parkour setfirstreward <parkour> <command>");
        yaml.set("usage.removefirstreward", "&eUsage: /parkour removefirstreward <parkour>");
        yaml.set("usage.setfallback", "&eUsage: /parkour setfallback y <name> <Y>");
        yaml.set("usage.sethologram", "&eUsage: /parkour sethologram <parkour> <start|end|checkpoint|leaderboard> <line|line...>");
        yaml.set("usage.sethologram-checkpoint", "&eUsage: /parkour sethologram <parkour> checkpoint <number> <line|line...>");
        yaml.set("usage.addleaderboard", "&eUsage: /parkour addleaderboard <name>");
        yaml.set("usage.setleaderboardsize", "&eUsage: /parkour setleaderboardsize <parkour> <1-50>");
        // The order of the set calls does not matter; each path is stored independently and found
        // by its full path.
        yaml.set("parkour.timer-restarted", "&eTimer restarted!");
        yaml.set("broadcast.new-record", "&6[Parkour] &e%player% &aset a new record on &e%parkour% &awith &e%time%&a!");
        return yaml;
    }

    /**
     * Ensure language file is correctly translated in the target language.
     * Detects English content in non-English files and replaces them with properly translated versions.
     * @param file Language file to check
     * @param langCode Language code (e.g., "nl_NL", "de_DE")
     */
    private void ensureLanguageFileCorrect(File file, String langCode) {
        // A null or absent file is left alone; nothing is created here.
        if (file == null || !file.exists()) return;
        
        try {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
            String startMsg = y.getString("parkour.start");
            String cancelMsg = y.getString("parkour.cancel");
            String fallbackMsg = y.getString("parkour.fallback");
            
            // If the file doesn't have required keys, skip
            if (startMsg == null) return;

            // Any one of the three exact English texts marks the file as English. Example: a de_DE
            // file whose parkour.start is "&aParkour challenge started!" counts as English even if
            // its other keys are translated. A file with no parkour.start was already skipped
            // above.
            boolean looksEnglish = EN_START_SENTINEL.equals(startMsg)
                    || (cancelMsg != null && EN_CANCEL_SENTINEL.equals(cancelMsg))
                    || (fallbackMsg != null && EN_FALLBACK_SENTINEL.equals(fallbackMsg));

            // If non-English file contains English content, regenerate it with proper translations
            if (!"en_US".equals(langCode) && looksEnglish) {
                // The jar copy is written first with the replace flag true, overwriting the file
                // on disk, and applyLocalizedDefaults then rewrites the same file from its
                // built-in set, so the jar copy does not remain as written.
                try {
                    // Try to copy the original file from JAR
                    plugin.saveResource("languages/" + langCode + ".yml", true);
                    plugin.getLogger().info("Refreshed language file with correct translations: " + langCode + ".yml");
                    
                    // Then write localized defaults over it
                    applyLocalizedDefaults(file, langCode);
                } catch (IllegalArgumentException ignored) {
                    // File not in JAR, write localized defaults directly
                    applyLocalizedDefaults(file, langCode);
                }
            }
        } catch (Exception e) {
            // If file is corrupted, recreate it
            try {
                // Reached when loading or inspecting the file threw; the file is replaced from the
                // jar and rewritten the same way. If the jar lacks the code, the
                // IllegalArgumentException is swallowed and the file is left as it was.
                plugin.saveResource("languages/" + langCode + ".yml", true);
                plugin.getLogger().info("Replaced corrupt language file: " + langCode + ".yml");
                applyLocalizedDefaults(file, langCode);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * Write localized default translations directly to a language file
     * @param file File to write to
     * @param langCode Language code (e.g., "nl_NL", "de_DE")
     */
    private void applyLocalizedDefaults(File file, String langCode) {
        // English is never written by this method, so an en_US file keeps whatever it contains.
        if ("en_US".equals(langCode)) return;
        try {
            // A fresh configuration is built and then saved over the file, so the file's previous
            // content is replaced rather than merged. Keys not set here resolve through the
            // English default cache at lookup.
            YamlConfiguration yaml = new YamlConfiguration();

            // Dutch
            if ("nl_NL".equals(langCode)) {
                yaml.set("prefix", "&8[&6ParkourPro&8] &r");
                yaml.set("parkour.start", "&aParkour uitdaging gestart!");
                yaml.set("parkour.start-help", "&aGebruik &e/parkour checkpoint &aom te teleporteren of &e/parkour cancel &aom te stoppen!");
                yaml.set("parkour.checkpoint", "&aCheckpoint &e%checkpoint% &abereikt!");
                yaml.set("parkour.checkpoint-teleport", "&aGeteleporteerd naar laatste checkpoint!");
                yaml.set("parkour.no-checkpoint", "&cJe hebt nog geen checkpoint bereikt!");
                yaml.set("parkour.must-complete-checkpoints", "&cJe moet alle checkpoints voltooien! &7(&e%completed%&7/&e%total%&7)");
                yaml.set("parkour.finish", "&a&lGefeliciteerd! &aJe hebt &e%parkour% &aaf in &e%time%");
                yaml.set("parkour.finish-new-record", "&a&lNIEUW RECORD! &aJe hebt &e%parkour% &aaf in &e%time%");
                yaml.set("parkour.finish-not-record", "&aJe hebt &e%parkour% &aaf in &e%time% &7(Record: &e%record%&7)");
                yaml.set("parkour.reset", "&eJe bent naar de resetlocatie geteleporteerd.");
                yaml.set("parkour.cancel", "&cParkour uitdaging geannuleerd!");
                yaml.set("parkour.leave", "&eJe hebt de parkour verlaten.");
                yaml.set("parkour.fallback", "&cJe bent gevallen! Teleporteren naar checkpoint...");
                yaml.set("parkour.already-in-parkour", "&cJe zit al in een parkour!");
                yaml.set("parkour.not-in-parkour", "&cJe zit niet in een parkour!");
                yaml.set("anticheat.fly-detected", "&cVliegen gedetecteerd! Reset naar checkpoint.");
                yaml.set("admin.setreset", "&aResetlocatie ingesteld voor parkour: &e%parkour%");
                yaml.set("admin.addcheckpoint", "&aCheckpoint toegevoegd aan parkour: &e%parkour%");
                yaml.set("admin.addendcommand", "&aEindcommando toegevoegd aan parkour: &e%parkour%");
                yaml.set("admin.removeendcommand", "&aEindcommando verwijderd voor parkour: &e%parkour%");
                yaml.set("admin.reload", "&aParkours succesvol herladen!");
                yaml.set("admin.parkour-not-found", "&cParkour niet gevonden: &e%parkour%");
                yaml.set("admin.parkour-deleted", "&aParkour &e%parkour% &averwijderd!");
                yaml.set("admin.no-permission", "&cJe hebt geen toestemming!");
                yaml.set("admin.not-gold-plate", "&cMoet een gouden drukplaat zijn!");
                yaml.set("admin.not-iron-plate", "&cMoet een ijzeren drukplaat zijn!");
                yaml.set("admin.sethologram", "&aHologram bijgewerkt voor &e%parkour% &a(&e%type%&a)");
                yaml.set("admin.addleaderboard", "&aLeaderboard gemaakt voor &e%parkour%");
                yaml.set("admin.reset-missing", "&cResetlocatie niet ingesteld. Gebruik &e/parkour setreset <name>");
                yaml.set("usage.setstart", "&eGebruik: /parkour setstart <name>");
                yaml.set("usage.setend", "&eGebruik: /parkour setend <name>");
                yaml.set("usage.delete", "&eGebruik: /parkour delete <name>");
            }
            // German
            else if ("de_DE".equals(langCode)) {
                yaml.set("prefix", "&8[&6ParkourPro&8] &r");
                yaml.set("parkour.start", "&aParkour-Herausforderung gestartet!");
                yaml.set("parkour.start-help", "&aBenutze &e/parkour checkpoint &aum dich zu teleportieren oder &e/parkour cancel &aum abzubrechen!");
                yaml.set("parkour.checkpoint", "&aCheckpoint &e%checkpoint% &aerreicht!");
                yaml.set("parkour.checkpoint-teleport", "&aZum letzten Checkpoint teleportiert!");
                yaml.set("parkour.no-checkpoint", "&cDu hast noch keinen Checkpoint erreicht!");
                yaml.set("parkour.must-complete-checkpoints", "&cDu musst alle Checkpoints abschlie\u00dfen! &7(&e%completed%&7/&e%total%&7)");
                yaml.set("parkour.finish", "&a&lGl\u00fcckwunsch! &aDu hast &e%parkour% &ain &e%time% abgeschlossen");
                yaml.set("parkour.finish-new-record", "&a&lNEUER REKORD! &aDu hast &e%parkour% &ain &e%time% abgeschlossen");
                yaml.set("parkour.finish-not-record", "&aDu hast &e%parkour% &ain &e%time% abgeschlossen &7(Rekord: &e%record%&7)");
                yaml.set("parkour.reset", "&eDu wurdest zum Reset-Standort teleportiert.");
                yaml.set("parkour.cancel", "&cParkour-Herausforderung abgebrochen!");
                yaml.set("parkour.leave", "&eDu hast den Parkour verlassen.");
                yaml.set("parkour.fallback", "&cDu bist gefallen! Teleportiere zum Checkpoint...");
                yaml.set("parkour.already-in-parkour", "&cDu bist bereits in einem Parkour!");
                yaml.set("parkour.not-in-parkour", "&cDu bist nicht in einem Parkour!");
                yaml.set("anticheat.fly-detected", "&cFliegen erkannt! Zur\u00fcck zum Checkpoint.");
                yaml.set("admin.setreset", "&aReset-Standort f\u00fcr Parkour gesetzt: &e%parkour%");
                yaml.set("admin.addcheckpoint", "&aCheckpoint zum Parkour hinzugef\u00fcgt: &e%parkour%");
                yaml.set("admin.addendcommand", "&aEndbefehl f\u00fcr den Parkour hinzugef\u00fcgt: &e%parkour%");
                yaml.set("admin.removeendcommand", "&aEndbefehl f\u00fcr den Parkour entfernt: &e%parkour%");
                yaml.set("admin.reload", "&aParkours erfolgreich neu geladen!");
                yaml.set("admin.parkour-not-found", "&cParkour nicht gefunden: &e%parkour%");
                yaml.set("admin.parkour-deleted", "&aParkour &e%parkour% &agel\u00f6scht!");
                yaml.set("admin.no-permission", "&cDu hast keine Berechtigung!");
                yaml.set("admin.not-gold-plate", "&cMuss eine goldene Druckplatte sein!");
                yaml.set("admin.not-iron-plate", "&cMuss eine eiserne Druckplatte sein!");
                yaml.set("admin.sethologram", "&aHologramm aktualisiert f\u00fcr &e%parkour% &a(&e%type%&a)");
                yaml.set("admin.addleaderboard", "&aBestenliste erstellt f\u00fcr &e%parkour%");
                yaml.set("admin.reset-missing", "&cReset-Standort nicht gesetzt. Verwende &e/parkour setreset <name>");
                yaml.set("usage.setstart", "&eVerwendung: /parkour setstart <name>");
                yaml.set("usage.setend", "&eVerwendung: /parkour setend <name>");
                yaml.set("usage.delete", "&eVerwendung: /parkour delete <name>");
            }
            // Spanish
            else if ("es_ES".equals(langCode)) {
                yaml.set("prefix", "&8[&6ParkourPro&8] &r");
                yaml.set("parkour.start", "&a\u00a1Desaf\u00edo de parkour iniciado!");
                yaml.set("parkour.start-help", "&aUsa &e/parkour checkpoint &apara teletransportarte o &e/parkour cancel &apara cancelar!");
                yaml.set("parkour.checkpoint", "&aCheckpoint &e%checkpoint% &aalcanzado!");
                yaml.set("parkour.checkpoint-teleport", "&aTeletransportado al \u00faltimo checkpoint!");
                yaml.set("parkour.no-checkpoint", "&c\u00a1No has alcanzado ning\u00fan checkpoint a\u00fan!");
                yaml.set("parkour.must-complete-checkpoints", "&c\u00a1Debes completar todos los checkpoints! &7(&e%completed%&7/&e%total%&7)");
                yaml.set("parkour.finish", "&a&l\u00a1Felicidades! &aCompletaste &e%parkour% &aen &e%time%");
                yaml.set("parkour.finish-new-record", "&a&l\u00a1NUEVO R\u00c9CORD! &aCompletaste &e%parkour% &aen &e%time%");
                yaml.set("parkour.finish-not-record", "&aCompletaste &e%parkour% &aen &e%time% &7(R\u00e9cord: &e%record%&7)");
                yaml.set("parkour.reset", "&eHas sido teletransportado a la ubicaci\u00f3n de reinicio.");
                yaml.set("parkour.cancel", "&c\u00a1Desaf\u00edo de parkour cancelado!");
                yaml.set("parkour.leave", "&eHas salido del parkour.");
                yaml.set("parkour.fallback", "&c\u00a1Has ca\u00eddo! Teletransportando al checkpoint...");
                yaml.set("parkour.already-in-parkour", "&c\u00a1Ya est\u00e1s en un parkour!");
                yaml.set("parkour.not-in-parkour", "&cNo est\u00e1s en un parkour!");
                yaml.set("anticheat.fly-detected", "&c\u00a1Vuelo detectado! Reinicio al checkpoint.");
                yaml.set("admin.setreset", "&aUbicaci\u00f3n de reinicio establecida para el parkour: &e%parkour%");
                yaml.set("admin.addcheckpoint", "&aCheckpoint a\u00f1adido al parkour: &e%parkour%");
                yaml.set("admin.addendcommand", "&aComando de final a\u00f1adido para el parkour: &e%parkour%");
                yaml.set("admin.removeendcommand", "&aComando de final eliminado para el parkour: &e%parkour%");
                yaml.set("admin.reload", "&a\u00a1Parkours recargados correctamente!");
                yaml.set("admin.parkour-not-found", "&cParkour no encontrado: &e%parkour%");
                yaml.set("admin.parkour-deleted", "&a\u00a1Parkour &e%parkour% &aeliminado!");
                yaml.set("admin.no-permission", "&c\u00a1No tienes permiso!");
                yaml.set("admin.not-gold-plate", "&c\u00a1Debe ser una placa de presi\u00f3n dorada!");
                yaml.set("admin.not-iron-plate", "&c\u00a1Debe ser una placa de presi\u00f3n de hierro!");
                yaml.set("admin.sethologram", "&aHolograma actualizado para &e%parkour% &a(&e%type%&a)");
                yaml.set("admin.addleaderboard", "&aClasificaci\u00f3n creada para &e%parkour%");
                yaml.set("admin.reset-missing", "&cUbicaci\u00f3n de reinicio no establecida. Usa &e/parkour setreset <name>");
                yaml.set("usage.setstart", "&eUso: /parkour setstart <name>");
                yaml.set("usage.setend", "&eUso: /parkour setend <name>");
                yaml.set("usage.delete", "&eUso: /parkour delete <name>");
            }
            // French
            else if ("fr_FR".equals(langCode)) {
                yaml.set("prefix", "&8[&6ParkourPro&8] &r");
                yaml.set("parkour.start", "&aD\u00e9fi de parkour commenc\u00e9 !");
                yaml.set("parkour.start-help", "&aUtilisez &e/parkour checkpoint &apour vous t\u00e9l\u00e9porter ou &e/parkour cancel &apour annuler !");
                yaml.set("parkour.checkpoint", "&aPoint de contr\u00f4le &e%checkpoint% &aatteint !");
                yaml.set("parkour.checkpoint-teleport", "&aT\u00e9l\u00e9port\u00e9 au dernier point de contr\u00f4le !");
                yaml.set("parkour.no-checkpoint", "&cVous n'avez atteint aucun point de contr\u00f4le !");
                yaml.set("parkour.must-complete-checkpoints", "&cVous devez terminer tous les points de contr\u00f4le ! &7(&e%completed%&7/&e%total%&7)");
                yaml.set("parkour.finish", "&a&lF\u00e9licitations ! &aVous avez termin\u00e9 &e%parkour% &aen &e%time%");
                yaml.set("parkour.finish-new-record", "&a&lNOUVEAU RECORD ! &aVous avez termin\u00e9 &e%parkour% &aen &e%time%");
                yaml.set("parkour.finish-not-record", "&aVous avez termin\u00e9 &e%parkour% &aen &e%time% &7(Record : &e%record%&7)");
                yaml.set("parkour.reset", "&eVous avez \u00e9t\u00e9 t\u00e9l\u00e9port\u00e9 \u00e0 l'emplacement de r\u00e9initialisation.");
                yaml.set("parkour.cancel", "&cD\u00e9fi de parkour annul\u00e9 !");
                yaml.set("parkour.leave", "&eVous avez quitt\u00e9 le parkour.");
                yaml.set("parkour.fallback", "&cVous \u00eates tomb\u00e9 ! T\u00e9l\u00e9portation vers le point de contr\u00f4le...");
                yaml.set("parkour.already-in-parkour", "&cVous \u00eates d\u00e9j\u00e0 dans un parkour !");
                yaml.set("parkour.not-in-parkour", "&cVous n'\u00eates pas dans un parkour !");
                yaml.set("anticheat.fly-detected", "&cVol d\u00e9tect\u00e9 ! R\u00e9initialisation au point de contr\u00f4le.");
                yaml.set("admin.setreset", "&aEmplacement de r\u00e9initialisation d\u00e9fini pour le parkour : &e%parkour%");
                yaml.set("admin.addcheckpoint", "&aPoint de contr\u00f4le ajout\u00e9 au parkour : &e%parkour%");
                yaml.set("admin.addendcommand", "&aCommande de fin ajout\u00e9e pour le parkour : &e%parkour%");
                yaml.set("admin.removeendcommand", "&aCommande de fin retir\u00e9e pour le parkour : &e%parkour%");
                yaml.set("admin.reload", "&aParkours recharg\u00e9s avec succ\u00e8s !");
                yaml.set("admin.parkour-not-found", "&cParkour introuvable : &e%parkour%");
                yaml.set("admin.parkour-deleted", "&aParkour &e%parkour% &asupprim\u00e9 !");
                yaml.set("admin.no-permission", "&cVous n'avez pas la permission !");
                yaml.set("admin.not-gold-plate", "&cDoit \u00eatre une plaque de pression en or !");
                yaml.set("admin.not-iron-plate", "&cDoit \u00eatre une plaque de pression en fer !");
                yaml.set("admin.sethologram", "&aHologramme mis \u00e0 jour pour &e%parkour% &a(&e%type%&a)");
                yaml.set("admin.addleaderboard", "&aClassement cr\u00e9\u00e9 pour &e%parkour%");
                yaml.set("admin.reset-missing", "&cEmplacement de r\u00e9initialisation non d\u00e9fini. Utilisez &e/parkour setreset <name>");
                yaml.set("usage.setstart", "&eUtilisation : /parkour setstart <name>");
                yaml.set("usage.setend", "&eUtilisation : /parkour setend <name>");
                yaml.set("usage.delete", "&eUtilisation : /parkour delete <name>");
            }

            // Saving happens for every non-English code, including codes that match none of the
            // branches above.
            yaml.save(file);
        } catch (Exception e) {
            // Write failures are logged and swallowed, so a caller cannot tell from this method
            // whether the file changed.
            plugin.getLogger().warning("Failed to write localized defaults for " + langCode + ": " + e.getMessage());
        }
    }

    /**
     * Create a default language file with English messages
     * @param file File to create
     * @param langCode Language code
     */
    private void createDefaultLanguageFile(File file, String langCode) {
        // Writes an English message set under any language code, replacing the file's content. It
        // holds fewer keys than createDefaultEnglishMessages, so the other paths are answered by
        // the default cache at lookup.
        try {
            if (!file.exists()) {
                // createNewFile runs only when the file is absent; save then writes the content.
                file.createNewFile();
            }

            YamlConfiguration yaml = new YamlConfiguration();
            yaml.set("prefix", "&8[&6ParkourPro&8] &r");
            yaml.set("parkour.start", "&aParkour challenge started!");
            yaml.set("parkour.start-help", "&aUse &e/parkour checkpoint &ato teleport or &e/parkour cancel &ato cancel!");
            yaml.set("parkour.checkpoint", "&aCheckpoint &e%checkpoint% &areached!");
            yaml.set("parkour.checkpoint-teleport", "&aTeleported to last checkpoint!");
            yaml.set("parkour.no-checkpoint", "&cYou haven't reached any checkpoint yet!");
            yaml.set("parkour.must-complete-checkpoints", "&cYou must complete all checkpoints! &7(&e%completed%&7/&e%total%&7)");
            yaml.set("parkour.finish", "&a&lCongratulations! &aYou finished &e%parkour% &ain &e%time%");
            yaml.set("parkour.finish-new-record", "&a&lNEW RECORD! &aYou finished &e%parkour% &ain &e%time%");
            yaml.set("parkour.finish-not-record", "&aYou finished &e%parkour% &ain &e%time% &7(Record: &e%record%&7)");
            yaml.set("parkour.reset", "&eYou have been teleported to the reset location.");
            yaml.set("parkour.cancel", "&cParkour challenge cancelled!");
            yaml.set("parkour.leave", "&eYou left the parkour.");
            yaml.set("parkour.fallback", "&cYou fell! Teleporting back to checkpoint...");
            yaml.set("parkour.already-in-parkour", "&cYou are already in a parkour!");
            yaml.set("parkour.not-in-parkour", "&cYou are not in a parkour!");
            yaml.set("anticheat.fly-detected", "&cFlying detected! Reset to checkpoint.");
            yaml.set("admin.setreset", "&aReset location set for parkour: &e%parkour%");
            yaml.set("admin.addcheckpoint", "&aCheckpoint added to parkour: &e%parkour%");
            yaml.set("admin.addendcommand", "&aEnd command added to parkour: &e%parkour%");
            yaml.set("admin.removeendcommand", "&aEnd command removed from parkour: &e%parkour%");
            yaml.set("admin.addfirstreward", "&aFirst reward set for parkour: &e%parkour%");
            yaml.set("admin.setfirstreward", "&aFirst reward command set for parkour: &e%parkour%");
            yaml.set("admin.removefirstreward", "&aFirst reward removed from parkour: &e%parkour%");
            yaml.set("admin.reload", "&aParkours reloaded successfully!");
            yaml.set("admin.parkour-not-found", "&cParkour not found: &e%parkour%");
            yaml.set("admin.parkour-deleted", "&aParkour &e%parkour% &adeleted!");
            yaml.set("admin.no-permission", "&cYou don't have permission!");
            yaml.set("admin.not-gold-plate", "&cMust be a gold pressure plate!");
            yaml.set("admin.not-iron-plate", "&cMust be an iron pressure plate!");
            yaml.set("admin.sethologram", "&aHologram updated for &e%parkour% &a(&e%type%&a)");
            yaml.set("admin.addleaderboard", "&aLeaderboard created for &e%parkour%");
            yaml.set("admin.reset-missing", "&cReset location not set. Use &e/parkour setreset <name>");
            yaml.set("usage.setstart", "&eUsage: /parkour setstart <name>");
            yaml.set("usage.setend", "&eUsage: /parkour setend <name>");
            yaml.set("usage.delete", "&eUsage: /parkour delete <name>");
            yaml.set("usage.addendcommand", "&eUsage: /parkour addendcommand <parkour> <command>");
            yaml.set("usage.removeendcommand", "&eUsage: /parkour removeendcommand <parkour>");
            yaml.set("usage.addfirstreward", "&eUsage: /parkour addfirstreward <parkour> <command>");
            yaml.set("usage.setfirstreward", "&eUsage: /parkour setfirstreward <parkour> <command>");
            yaml.set("usage.removefirstreward", "&eUsage: /parkour removefirstreward <parkour>");
            yaml.set("usage.setfallback", "&eUsage: /parkour setfallback y <name> <Y>");

            yaml.save(file);
            // The success log names the language code, not the full path.
            plugin.getLogger().info("Created default language file: " + langCode + ".yml");
        } catch (Exception e) {
            // Failures are logged at severe level and not rethrown.
            plugin.getLogger().severe("Failed to create language file " + langCode + ".yml: " + e.getMessage());
        }
    }

    /**
     * Synchronize language file with default messages
     * Adds missing keys from default language
     * @param selectedLangFile Selected language file
     */
    private void synchronizeLanguageFile(File selectedLangFile) {
        // Needs both the active and the default messages loaded; otherwise it returns without
        // touching the file.
        if (messages == null || defaultMessages == null) return;

        boolean changed = false;
        // Copies every default leaf that the active language lacks into messages. Example: a file
        // without parkour.timer-restarted gains "&eTimer restarted!". Keys that are present keep
        // their values, including empty strings that switch a message off.
        for (String key : defaultMessages.getKeys(true)) {
            // Section nodes are skipped so only leaf values are copied, never whole sub-trees that
            // would override existing children.
            if (defaultMessages.isConfigurationSection(key)) continue;
            if (!messages.contains(key)) {
                messages.set(key, defaultMessages.get(key));
                changed = true;
            }
        }

        // The file is rewritten only when at least one key was added, so an already complete file
        // is left untouched on disk.
        if (changed) {
            try {
                messages.save(selectedLangFile);
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to sync language file: " + e.getMessage());
            }
        }
    }

    /**
     * Load all messages into cache
     */
    private void loadMessageCache() {
        // Cleared before refilling so paths that existed only in a previous language stop
        // resolving after a reload.
        messageCache.clear();
        if (messages == null) return;

        // Deep key listing includes both sections and leaves; only leaves are stored, keyed by
        // full path.
        for (String key : messages.getKeys(true)) {
            if (!messages.isConfigurationSection(key)) {
                // Values are kept as Object; a non-string value such as a list is cached but
                // ignored by the lookups, which then fall back to the default cache.
                messageCache.put(key, messages.get(key));
            }
        }
    }

    /**
     * Load all default messages into cache
     */
    private void loadDefaultMessageCache() {
        defaultMessageCache.clear();
        if (defaultMessages == null) return;

        for (String key : defaultMessages.getKeys(true)) {
            if (!defaultMessages.isConfigurationSection(key)) {
                defaultMessageCache.put(key, defaultMessages.get(key));
            }
        }
    }

    /**
     * Get the main configuration
     * @return FileConfiguration
     */
    public FileConfiguration getConfig() {
        // Returns the live configuration held in the field, not a copy; it is replaced on every
        // reload.
        return config;
    }

    /**
     * Get the messages configuration
     * @return FileConfiguration
     */
    public FileConfiguration getMessages() {
        // Returns the live messages object; changes made through it are not seen by getMessage
        // until loadMessageCache runs again.
        return messages;
    }

    /**
     * Same lookup order as getMessage but without colorizing, so placeholders can be replaced
     * before colors are applied. An empty string in the active language returns null even when the
     * default has text, which lets a language file switch a message off.
     */
    private String getRawMessage(String path) {
        Object value = messageCache.get(path);
        if (value instanceof String) {
            String s = (String) value;
            if (s.isEmpty()) return null;
            return s;
        }

        // Consulted only when the active language has no string at this path, missing or
        // non-string alike; an empty default also returns null.
        value = defaultMessageCache.get(path);
        if (value instanceof String) {
            String s = (String) value;
            if (s.isEmpty()) return null;
            return s;
        }

        // Unknown paths never return null; they return this visible marker, so a typo in a key
        // shows up in chat.
        return "&cMessage not found: " + path;
    }

    /**
     * Get a message from the messages config
     * @param path Message path
     * @return Formatted message
     */
    public String getMessage(String path) {
        // Active language first, then English defaults, then a colorized "not found" marker.
        // Example: if the language file sets parkour.leave to "", this returns null and the
        // prefixed variants return null as well.
        Object value = messageCache.get(path);
        if (value instanceof String) {
            String s = (String) value;
            if (s.isEmpty()) return null;
            return Utils.colorize(s);
        }

        value = defaultMessageCache.get(path);
        if (value instanceof String) {
            String s = (String) value;
            if (s.isEmpty()) return null;
            return Utils.colorize(s);
        }

        return Utils.colorize("&cMessage not found: " + path);
    }

    /**
     * Get a message from the messages config with placeholders
     * @param path Message path
     * @param replacements Placeholder replacements
     * @return Formatted message with placeholders replaced
     */
    public String getMessage(String path, Map<String, String> replacements) {
        // Null means the message is disabled and is passed on unchanged. The replacements map must
        // not be null, since it is iterated directly.
        String raw = getRawMessage(path);
        if (raw == null) return null;

        // Each key is replaced literally in the map's iteration order. Example: finish with
        // {"%parkour%"→"Tower", "%time%"→"1:05"} gives "&a&lCongratulations! &aYou finished
        // &eTower &ain &e1:05" before colorizing. If a value contains another key, whether that
        // key is replaced too depends on the order.
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            // String.replace swaps every occurrence and treats the key as plain text, not as a
            // regular expression.
            raw = raw.replace(entry.getKey(), entry.getValue());
        }

        // Colorizing runs after substitution, so & codes inside the replacement values go through
        // Utils.colorize as well.
        return Utils.colorize(raw);
    }

    /**
     * Get the prefix from the messages config
     * @return Prefix string
     */
    public String getPrefix() {
        // Try messages config, then default messages, then main config
        String p = null;
        // Unlike getMessage, an empty prefix here does not disable anything; it falls through to
        // the next source. Example: prefix "" in the language file yields the English default
        // prefix.
        if (messages != null) { p = messages.getString("prefix", null);
            if (p != null && !p.isEmpty()) { return Utils.colorize(p); } }
        // defaultMessages always contains a prefix once loadConfigs has run, so the later steps
        // are reached only if that default prefix is empty or messages were never loaded.
        if (defaultMessages != null) { p = defaultMessages.getString("prefix", null);
            if (p != null && !p.isEmpty()) { return Utils.colorize(p); } }
        // The main config is the last configured source; config must already be loaded at this
        // point or this line throws.
        p = config.getString("prefix", null);
        if (p != null && !p.isEmpty()) { return Utils.colorize(p); }
        // Final fallback
        return Utils.colorize("&8[&6ParkourPro&8] &r");
    }

    /**
     * Get a prefixed message
     * @param path Message path
     * @return Prefixed formatted message
     */
    public String getPrefixedMessage(String path) {
        // A disabled message stays null instead of becoming a bare prefix, so callers can skip
        // sending. The prefix is looked up again on every call.
        String msg = getMessage(path);
        return msg == null ? null : getPrefix() + msg;
    }

    /**
     * Get a prefixed message with placeholders
     * @param path Message path
     * @param replacements Placeholder replacements
     * @return Prefixed formatted message with placeholders replaced
     */
    public String getPrefixedMessage(String path, Map<String, String> replacements) {
        // Same rule as the single-argument version, with placeholders replaced before the prefix
        // is prepended, so placeholders inside the prefix are not substituted.
        String msg = getMessage(path, replacements);
        return msg == null ? null : getPrefix() + msg;
    }

    /**
     * Reload all configurations
     */
    public void reload() {
        // Repeats loadConfigs without saveDefaultConfig and without extracting language files, so
        // a deleted config.yml or language file is not written back here; a missing language file
        // is then read from the jar by loadLanguage.
        plugin.reloadConfig();
        config = plugin.getConfig();

        // Defaults are rebuilt and recached before the language is loaded, matching the order in
        // loadConfigs.
        defaultMessages = createDefaultEnglishMessages();
        loadDefaultMessageCache();

        String language = config.getString("language", "en_US");
        loadLanguage(language);
        // Must follow loadLanguage; skipping it would keep serving the old language's messages
        // even though messages has changed.
        loadMessageCache();
    }

    // Configuration value getters

    /**
     * Get whether MySQL is enabled
     * @return True if MySQL is enabled
     */
    public boolean isMySQLEnabled() {
        // The database getters each read config on every call, so values follow a reload, and each
        // returns its coded default when the key is absent.
        return config.getBoolean("mysql.enabled", false);
    }

    /**
     * Get the MySQL host
     * @return MySQL host
     */
    public String getMySQLHost() {
        return config.getString("mysql.host", "localhost");
    }

    /**
     * Get the MySQL port
     * @return MySQL port
     */
    public int getMySQLPort() {
        return config.getInt("mysql.port", 3306);
    }

    /**
     * Get the MySQL database name
     * @return MySQL database name
     */
    public String getMySQLDatabase() {
        return config.getString("mysql.database", "parkourpro");
    }

    /**
     * Get the MySQL username
     * @return MySQL username
     */
    public String getMySQLUsername() {
        return config.getString("mysql.username", "root");
    }

    /**
     * Get the MySQL password
     * @return MySQL password
     */
    public String getMySQLPassword() {
        return config.getString("mysql.password", "password");
    }

    /**
     * Get the MySQL table prefix
     * @return MySQL table prefix
     */
    public String getMySQLTablePrefix() {
        // Default prefix used for table names when mysql.table-prefix is unset.
        return config.getString("mysql.table-prefix", "parkour_");
    }

    /**
     * Get a sound from the config
     * @param type Sound type
     * @return Sound name
     */
    public String getSound(String type) {
        // Reads sounds.<type>, for example sounds.checkpoint for type "checkpoint"; an unset sound
        // returns an empty string rather than null.
        return config.getString("sounds." + type, "");
    }

    /**
     * Get the admin permission
     * @return Admin permission
     */
    public String getAdminPermission() {
        // Permission node read from permissions.admin, defaulting to "parkour.admin".
        return config.getString("permissions.admin", "parkour.admin");
    }

    /**
     * Check if permissions should be used
     * @return True if permissions should be used
     */
    public boolean usePermissions() {
        // Defaults to true, so permission checks apply unless the config turns them off.
        return config.getBoolean("permissions.use-permissions", true);
    }

    /**
     * Check if parkour-specific lock permissions are enabled globally.
     * @return True if lock checks should run before starting a parkour.
     */
    public boolean isLockingEnabled() {
        // Global switch for the per-parkour lock checks; defaults to on.
        return config.getBoolean("locks.enabled", true);
    }

    /**
     * Check if flying detection is enabled
     * @return True if flying detection is enabled
     */
    public boolean detectFly() {
        // Fly and teleport detection both default to on when their keys are absent.
        return config.getBoolean("anti-cheat.detect-fly", true);
    }

    /**
     * Check if teleport detection is enabled
     * @return True if teleport detection is enabled
     */
    public boolean detectTeleport() {
        return config.getBoolean("anti-cheat.detect-teleport", true);
    }

    /**
     * Get the teleport threshold for detection
     * @return Teleport threshold
     */
    public double getTeleportThreshold() {
        // The threshold defaults to 10.0; it is only read here, so what it is compared against
        // lies with the caller.
        return config.getDouble("anti-cheat.teleport-threshold", 10.0);
    }

    /**
     * Get the default fallback Y level
     * @return Default fallback Y level
     */
    public int getDefaultFallbackY() {
        // The default Y is -15, but it is off unless fallback.y-enabled is true.
        return config.getInt("fallback.default-y", -15);
    }

    /**
     * Check if the default fallback Y level is enabled
     * @return True if the default fallback Y level is enabled
     */
    public boolean isDefaultFallbackEnabled() {
        return config.getBoolean("fallback.y-enabled", false);
    }

    /**
     * Get the fallback teleport target.
     * @return Either "checkpoint" or "reset".
     */
    public String getFallbackTeleportTarget() {
        // Normalizes the setting to exactly "reset" or "checkpoint". Example: "Checkpoint" becomes
        // "checkpoint", while "spawn" or a null value becomes "reset".
        String target = config.getString("fallback.teleport-target", "reset");
        if (target == null) {
            return "reset";
        }
        target = target.toLowerCase(Locale.ROOT);
        if (!target.equals("reset") && !target.equals("checkpoint")) {
            return "reset";
        }
        return target;
    }

    /**
     * Check if fallback teleport should target reset location.
     * @return True if fallback should use reset location.
     */
    public boolean isFallbackToReset() {
        // Relies on the normalization above, so any unrecognized setting counts as reset.
        return "reset".equals(getFallbackTeleportTarget());
    }

    /**
     * Get the hologram line spacing
     * @return Line spacing
     */
    public double getHologramLineSpacing() {
        // Hologram spacing and offsets are doubles read straight from config, with no range
        // checks; start, end and checkpoint default to 1.5 and leaderboard to 2.0.
        return config.getDouble("holograms.line-spacing", 0.25);
    }

    /**
     * Get the start hologram offset
     * @return Start hologram offset
     */
    public double getStartHologramOffset() {
        return config.getDouble("holograms.start-offset", 1.5);
    }

    /**
     * Get the end hologram offset
     * @return End hologram offset
     */
    public double getEndHologramOffset() {
        return config.getDouble("holograms.end-offset", 1.5);
    }

    /**
     * Get the checkpoint hologram offset
     * @return Checkpoint hologram offset
     */
    public double getCheckpointHologramOffset() {
        return config.getDouble("holograms.checkpoint-offset", 1.5);
    }

    /**
     * Get the leaderboard hologram offset
     * @return Leaderboard hologram offset
     */
    public double getLeaderboardHologramOffset() {
        return config.getDouble("holograms.leaderboard-offset", 2.0);
    }

    /**
     * Check whether holograms should include the global prefix.
     * @return True if the global prefix should be shown on holograms.
     */
    public boolean isHologramShowPrefix() {
        // Defaults to true, so holograms carry the prefix unless the config says otherwise.
        return config.getBoolean("holograms.show-prefix", true);
    }

    /**
     * Get hologram text lines from config.
     * @param type Hologram type
     * @return List of template lines
     */
    public List<String> getHologramText(String type) {
        // Returns a new mutable list each call, empty when holograms.text.<type> is missing or not
        // a list; a single string value there is ignored rather than treated as one line.
        List<String> list = new ArrayList<>();
        String base = "holograms.text." + type;
        if (config.isList(base)) {
            list.addAll(config.getStringList(base));
        }

        return list;
    }

    /**
     * Get leaderboard hologram header lines.
     * @return List of header template lines
     */
    public List<String> getLeaderboardHeaderLines() {
        // Used only when the header is a YAML list; otherwise a one-line default is returned,
        // built with Arrays.asList and therefore fixed in size.
        if (config.isList("holograms.text.leaderboard.header")) {
            return config.getStringList("holograms.text.leaderboard.header");
        }
        return Arrays.asList("&e&lLeaderboard");
    }

    /**
     * Get leaderboard entry format.
     * @return Raw entry format
     */
    public String getLeaderboardEntryFormat() {
        // Default template with %pos%, %prefix%, %player% and %time% placeholders, returned raw
        // without colorizing.
        return config.getString("holograms.text.leaderboard.entry-format",
                "%pos% &8\u00bb %prefix%%player% &8- &e%time%");
    }

    /**
     * Get leaderboard position color code.
     * @param position Position number
     * @return Color code (e.g., "&e&l")
     */
    public String getLeaderboardPositionColor(int position) {
        // A per-position key wins over the shared default. Example: position 1 reads
        // position-colors.1 when present; position 7 with no entry reads position-colors.default,
        // and "&e&l" applies when neither exists.
        String path = "holograms.text.leaderboard.position-colors." + position;
        if (config.contains(path)) {
            return config.getString(path, "&e&l");
        }
        return config.getString("holograms.text.leaderboard.position-colors.default", "&e&l");
    }

    /**
     * Get the fallback player name when no record exists.
     * @return Player placeholder
     */
    public String getLeaderboardNoRecordPlayer() {
        // Placeholder name and time shown on leaderboard rows that have no record, returned raw.
        return config.getString("holograms.text.leaderboard.no-record-player", "Unknown");
    }

    /**
     * Get the fallback time when no record exists.
     * @return Time placeholder
     */
    public String getLeaderboardNoRecordTime() {
        return config.getString("holograms.text.leaderboard.no-record-time", "--:--");
    }

    /**
     * Get the hologram visibility range
     * @return Hologram visibility range
     */
    public double getHologramVisibilityRange() {
        // Visibility range defaults to 64.0.
        return config.getDouble("holograms.visibility-range", 64.0);
    }

    /**
     * Check if new record broadcasts are enabled.
     * @return True if broadcast is enabled
     */
    public boolean isBroadcastRecordEnabled() {
        // Record broadcasts are off by default; the scope string is returned as written,
        // defaulting to "server".
        return config.getBoolean("broadcast.record.enabled", false);
    }

    /**
     * Get broadcast scope for records.
     * @return Broadcast scope
     */
    public String getBroadcastRecordScope() {
        return config.getString("broadcast.record.scope", "server");
    }

    /**
     * Check if restarting the same start block is enabled.
     * @return True if players can restart by stepping on the start plate again
     */
    public boolean isRestartOnSameStart() {
        // Defaults to off when the key is absent.
        return config.getBoolean("features.restart-on-same-start.enabled", false);
    }

    /**
     * Check whether Discord messages should include the global prefix.
     * @return True if the global prefix should be shown on Discord messages.
     */
    public boolean isDiscordShowPrefix() {
        // Defaults to true when the key is absent.
        return config.getBoolean("discord.show-prefix", true);
    }

    /**
     * Get hotbar item material from config.
     * @param key Item key
     * @param def Default material
     * @return Material
     */
    public Material getHotbarMaterial(String key, Material def) {
        // def must not be null, because def.name() supplies the fallback text. matchMaterial
        // accepts names in any case, for example "diamond" gives DIAMOND; an unknown name returns
        // def.
        String mat = config.getString("items.hotbar." + key + ".material", def.name());
        Material parsed = Material.matchMaterial(mat == null ? "" : mat);
        return parsed != null ? parsed : def;
    }

    /**
     * Falls back to def when the key is unset; the name is returned raw, without colorizing.
     */
    public String getHotbarName(String key, String def) {
        String name = config.getString("items.hotbar." + key + ".name", def);
        return name == null ? def : name;
    }

    /**
     * Clamped to the nine hotbar slots 0 to 8. Example: 12 becomes 8 and -3 becomes 0.
     */
    public int getHotbarSlot(String key, int def) {
        int slot = config.getInt("items.hotbar." + key + ".slot", def);
        return Math.max(0, Math.min(8, slot));
    }

    /**
     * Uppercased with Locale.ROOT so values compare case-insensitively; the text is not checked
     * against any list of allowed click types.
     */
    public String getHotbarClickType(String key) {
        String val = config.getString("items.hotbar." + key + ".click-type", "RIGHT_CLICK");
        return val == null ? "RIGHT_CLICK" : val.toUpperCase(Locale.ROOT);
    }

    /**
     * Always returns "full" and reads nothing from config.
     */
    public String getInventoryMode() {
        // Only full inventory management is supported.
        return "full";
    }

    /**
     * The interval is never shorter than 60 seconds. Example: a configured 30 becomes 60, while
     * 120 stays 120.
     */
    public int getLeaderboardUpdateIntervalSeconds() {
        return Math.max(60, config.getInt("holograms.update-interval", 60));
    }

        /**
         * Get default first-time reward commands from config.
         */
        public List<String> getDefaultFirstRewardCommands() {
            // The platform returns an empty list when the key is missing, so callers can iterate
            // the result without a null check.
            return config.getStringList("default-first-reward-commands");
        }

        /**
         * Picks the general plural label for the code loadLanguage actually loaded, so a fallback
         * to en_US yields the English default even if another language was configured.
         */
        public String getUnitLabelSeconds() {
            switch (currentLanguageCode) {
                case "nl_NL": return "seconden";
                case "es_ES": return "segundos";
                case "fr_FR": return "secondes";
                case "de_DE": return "Sekunden";
                case "it_IT": return "secondi";
                case "pt_BR": return "segundos";
                case "ru_RU": return "\u0441\u0435\u043a\u0443\u043d\u0434";
                case "pl_PL": return "sekundy";
                case "tr_TR": return "saniye";
                case "zh_CN": return "\u79d2";
                case "ja_JP": return "\u79d2";
                case "ko_KR": return "\ucd08";
                case "sv_SE": return "sekunder";
                case "cs_CZ": return "sekundy";
                case "fi_FI": return "sekuntia";
                case "da_DK": return "sekunder";
                case "no_NO": return "sekunder";
                case "ro_RO": return "secunde";
                case "uk_UA": return "\u0441\u0435\u043a\u0443\u043d\u0434";
                case "el_GR": return "\u03b4\u03b5\u03c5\u03c4\u03b5\u03c1\u03cc\u03bb\u03b5\u03c0\u03c4\u03b1";
                case "zh_TW": return "\u79d2";
                case "hu_HU": return "m\u00e1sodperc";
                default: return "seconds";
            }
        }

        /**
         * Same selection as the seconds label, keyed on currentLanguageCode, with English as the
         * default branch.
         */
        public String getUnitLabelMinutes() {
            switch (currentLanguageCode) {
                case "nl_NL": return "minuten";
                case "es_ES": return "minutos";
                case "fr_FR": return "minutes";
                case "de_DE": return "Minuten";
                case "it_IT": return "minuti";
                case "pt_BR": return "minutos";
                case "ru_RU": return "\u043c\u0438\u043d\u0443\u0442";
                case "pl_PL": return "minuty";
                case "tr_TR": return "dakika";
                case "zh_CN": return "\u5206\u949f";
                case "ja_JP": return "\u5206";
                case "ko_KR": return "\ubd84";
                case "sv_SE": return "minuter";
                case "cs_CZ": return "minuty";
                case "fi_FI": return "minuuttia";
                case "da_DK": return "minutter";
                case "no_NO": return "minutter";
                case "ro_RO": return "minute";
                case "uk_UA": return "\u0445\u0432\u0438\u043b\u0438\u043d";
                case "el_GR": return "\u03bb\u03b5\u03c0\u03c4\u03ac";
                case "zh_TW": return "\u5206\u9418";
                case "hu_HU": return "perc";
                default: return "minutes";
            }
        }

        /**
         * Singular only when value is exactly 1; 0 and negative numbers use the plural form.
         * Example: de_DE with 1 returns the singular branch and with 2 the plural one. For several
         * codes both branches, or the single return, give the same label.
         */
        public String getUnitLabelSeconds(int value) {
            boolean singular = value == 1;
            switch (currentLanguageCode) {
                case "nl_NL": return singular ? "seconde" : "seconden";
                case "es_ES": return singular ? "segundo" : "segundos";
                case "fr_FR": return singular ? "seconde" : "secondes";
                case "de_DE": return singular ? "Sekunde" : "Sekunden";
                case "it_IT": return singular ? "secondo" : "secondi";
                case "pt_BR": return singular ? "segundo" : "segundos";
                case "ru_RU": return singular ? "\u0441\u0435\u043a\u0443\u043d\u0434\u0430" : "\u0441\u0435\u043a\u0443\u043d\u0434";
                case "pl_PL": return singular ? "sekunda" : "sekundy";
                case "tr_TR": return "saniye";
                case "zh_CN": return "\u79d2";
                case "ja_JP": return "\u79d2";
                case "ko_KR": return "\ucd08";
                case "sv_SE": return singular ? "sekund" : "sekunder";
                case "cs_CZ": return singular ? "sekunda" : "sekundy";
                case "fi_FI": return singular ? "sekunti" : "sekuntia";
                case "da_DK": return singular ? "sekund" : "sekunder";
                case "no_NO": return singular ? "sekund" : "sekunder";
                case "ro_RO": return singular ? "secund\u0103" : "secunde";
                case "uk_UA": return singular ? "\u0441\u0435\u043a\u0443\u043d\u0434\u0430" : "\u0441\u0435\u043a\u0443\u043d\u0434";
                case "el_GR": return singular ? "\u03b4\u03b5\u03c5\u03c4\u03b5\u03c1\u03cc\u03bb\u03b5\u03c0\u03c4\u03bf" : "\u03b4\u03b5\u03c5\u03c4\u03b5\u03c1\u03cc\u03bb\u03b5\u03c0\u03c4\u03b1";
                case "zh_TW": return "\u79d2";
                case "hu_HU": return singular ? "m\u00e1sodperc" : "m\u00e1sodperc";
                default: return singular ? "second" : "seconds";
            }
        }

        /**
         * Follows the same value == 1 rule as the counted seconds label, so only 1 picks the
         * singular branch.
         */
        public String getUnitLabelMinutes(int value) {
            boolean singular = value == 1;
            switch (currentLanguageCode) {
                case "nl_NL": return singular ? "minuut" : "minuten";
                case "es_ES": return singular ? "minuto" : "minutos";
                case "fr_FR": return singular ? "minute" : "minutes";
                case "de_DE": return singular ? "Minute" : "Minuten";
                case "it_IT": return singular ? "minuto" : "minuti";
                case "pt_BR": return singular ? "minuto" : "minutos";
                case "ru_RU": return singular ? "\u043c\u0438\u043d\u0443\u0442\u0430" : "\u043c\u0438\u043d\u0443\u0442";
                case "pl_PL": return singular ? "minuta" : "minuty";
                case "tr_TR": return "dakika";
                case "zh_CN": return "\u5206\u949f";
                case "ja_JP": return "\u5206";
                case "ko_KR": return "\ubd84";
                case "sv_SE": return singular ? "minut" : "minuter";
                case "cs_CZ": return singular ? "minuta" : "minuty";
                case "fi_FI": return singular ? "minuutti" : "minuuttia";
                case "da_DK": return singular ? "minut" : "minutter";
                case "no_NO": return singular ? "minutt" : "minutter";
                case "ro_RO": return singular ? "minut" : "minute";
                case "uk_UA": return singular ? "\u0445\u0432\u0438\u043b\u0438\u043d\u0430" : "\u0445\u0432\u0438\u043b\u0438\u043d";
                case "el_GR": return singular ? "\u03bb\u03b5\u03c0\u03c4\u03cc" : "\u03bb\u03b5\u03c0\u03c4\u03ac";
                case "zh_TW": return "\u5206\u9418";
                case "hu_HU": return singular ? "perc" : "perc";
                default: return singular ? "minute" : "minutes";
            }
        }

        /**
         * Returned as written, defaulting to "reset"; unlike the fallback target it is neither
         * lowercased nor restricted to known values.
         */
        public String getLeaveTeleportMode() {
            return config.getString("leave.teleport-to", "reset");
        }

    /**
     * Get lore lines for a hotbar item from config.
     * @param key Item key
     * @return List of lore lines
     */
    public List<String> getHotbarLore(String key) {
        // Returns the lore list for items.hotbar.<key>.lore, empty when the key is unset, with
        // lines left raw.
        return config.getStringList("items.hotbar." + key + ".lore");
    }
}
