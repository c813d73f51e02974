package stan.managers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import stan.ParkourPro;
import stan.models.Checkpoint;
import stan.models.HologramData;
import stan.models.Parkour;
import stan.models.ParkourRecord;
import stan.utils.Utils;

public class HologramManager {
    private static HologramManager instance;
    private final ParkourPro plugin;
    private final Map<String, List<Entity>> holograms;
    private final Map<String, Parkour> hologramOwners;
    private final Map<String, String> leaderboardRenderSignatures;
    private int leaderboardTaskId = -1;
    private int visibilityRangeTaskId = -1;
    private static final String HOLOGRAM_TAG = "pkrun_hologram";
    private static final String HOLOGRAM_KEY_TAG_PREFIX = HOLOGRAM_TAG + "_key_";
    private static final double HOLOGRAM_CLEANUP_XZ_RADIUS = 0.75D;
    private static final double HOLOGRAM_CLEANUP_Y_PADDING = 0.75D;

    private HologramManager(ParkourPro plugin) {
        this.plugin = plugin;
        this.holograms = new ConcurrentHashMap<>();
        this.hologramOwners = new ConcurrentHashMap<>();
        this.leaderboardRenderSignatures = new ConcurrentHashMap<>();
    }

    public static void initialize(ParkourPro plugin) {
        instance = new HologramManager(plugin);
    }

    public static HologramManager getInstance() {
        return instance;
    }

    public void createHologram(String parkourName, Location location, List<String> lines) {
        createHologram(parkourName, location, lines, hologramOwners.get(parkourName.toLowerCase(Locale.ROOT)));
    }

    public void createHologram(String key, Location location, List<String> lines, Parkour owner) {
        if (location == null || location.getWorld() == null)
            return;

        String k = key.toLowerCase(Locale.ROOT);
        Parkour effectiveOwner = owner != null ? owner : hologramOwners.get(k);
        removeTrackedHologram(k);
        cleanupStaleHologramEntities(k, location, countNonEmpty(lines));
        if (effectiveOwner != null) {
            hologramOwners.put(k, effectiveOwner);
        }

        List<Entity> entities = new ArrayList<>();
        double yOffset = 0;
        double lineSpacing = ConfigManager.getInstance().getHologramLineSpacing();

        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            if (line.trim().isEmpty()) {
                yOffset += lineSpacing;
                continue;
            }

            Location loc = location.clone().add(0, yOffset, 0);
            Entity entity = spawnHologramEntity(loc, Utils.colorize(line), owner);
            if (entity != null) {
                tagHologramEntity(entity, k);
                entities.add(entity);
            }
            yOffset += lineSpacing;
        }

        holograms.put(k, entities);
    }

    private Entity spawnHologramEntity(Location loc, String colorizedText, Parkour owner) {
        return spawnArmorStand(loc, colorizedText);
    }

    private ArmorStand spawnArmorStand(Location loc, String colorizedText) {
        ArmorStand stand = (ArmorStand) loc.getWorld().spawnEntity(loc, EntityType.ARMOR_STAND);
        stand.setVisible(false);
        stand.setGravity(false);
        stand.setCustomNameVisible(true);
        stand.setCustomName(colorizedText);
        stand.setMarker(true);

        try {
            stand.setInvulnerable(true);
        } catch (NoSuchMethodError ignored) {
        }

        stand.setBasePlate(false);
        stand.setArms(false);
        try {
            stand.setCollidable(false);
        } catch (NoSuchMethodError ignored) {
        }

        return stand;
    }

    public void updateHologram(String parkourName, List<String> lines) {
        String key = parkourName.toLowerCase(Locale.ROOT);
        List<Entity> entities = holograms.get(key);
        if (entities == null)
            return;

        Location baseLocation = null;
        if (!entities.isEmpty() && entities.get(0) != null && !entities.get(0).isDead()) {
            baseLocation = entities.get(0).getLocation().clone();
        }

        Parkour owner = hologramOwners.get(key);
        int expectedLineCount = countNonEmpty(lines);
        boolean hasDeadEntity = false;
        for (Entity entity : entities) {
            if (entity == null || entity.isDead()) {
                hasDeadEntity = true;
                break;
            }
        }

        if (hasDeadEntity || entities.size() != expectedLineCount) {
            if (baseLocation == null) {
                removeHologram(key);
                return;
            }

            for (Entity e : entities) {
                if (e == null || e.isDead())
                    continue;
                e.remove();
            }
            entities.clear();

            double lineSpacing = ConfigManager.getInstance().getHologramLineSpacing();
            double yOffset = 0;
            for (int i = lines.size() - 1; i >= 0; i--) {
                String line = lines.get(i);
                if (line.trim().isEmpty()) {
                    yOffset += lineSpacing;
                    continue;
                }

                Location loc = baseLocation.clone().add(0, yOffset, 0);
                Entity ent = spawnHologramEntity(loc, Utils.colorize(line), owner);
                if (ent != null) {
                    tagHologramEntity(ent, key);
                    entities.add(ent);
                }
                yOffset += lineSpacing;
            }

            holograms.put(key, entities);
            return;
        }

        int entityIdx = 0;
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (entityIdx >= entities.size())
                break;
            String line = lines.get(i);
            if (line.trim().isEmpty())
                continue;

            Entity ent = entities.get(entityIdx++);
            if (ent == null || ent.isDead())
                continue;

            setEntityText(ent, Utils.colorize(line));
        }
    }

    private int countNonEmpty(List<String> lines) {
        int count = 0;
        for (String l : lines) {
            if (!l.trim().isEmpty())
                count++;
        }
        return count;
    }

    private void setEntityText(Entity entity, String colorizedText) {
        if (entity instanceof ArmorStand) {
            ArmorStand stand = (ArmorStand) entity;
            String cur = stand.getCustomName();
            if (cur == null || !cur.equals(colorizedText)) {
                stand.setCustomName(colorizedText);
            }
        }
    }

    public void removeHologram(String parkourName) {
        String key = parkourName.toLowerCase(Locale.ROOT);
        removeTrackedHologram(key);
        removeTaggedHologramEntities(key);
    }

    private void removeTrackedHologram(String key) {
        hologramOwners.remove(key);
        leaderboardRenderSignatures.remove(key);
        List<Entity> entities = holograms.remove(key);
        if (entities == null)
            return;

        for (Entity e : entities) {
            if (e == null || e.isDead())
                continue;
            e.remove();
        }
    }

    private void tagHologramEntity(Entity entity, String key) {
        try {
            entity.addScoreboardTag(HOLOGRAM_TAG);
        } catch (Throwable ignored) {
        }
        try {
            entity.addScoreboardTag(getHologramKeyTag(key));
        } catch (Throwable ignored) {
        }
    }

    private String getHologramKeyTag(String key) {
        String normalized = key == null ? "unknown" : key.toLowerCase(Locale.ROOT);
        StringBuilder safeKey = new StringBuilder();
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
                safeKey.append(c);
            } else {
                safeKey.append('_');
            }
        }

        String tag = HOLOGRAM_KEY_TAG_PREFIX + safeKey;
        return tag.length() <= 1024 ? tag : tag.substring(0, 1024);
    }

    private boolean hasScoreboardTag(Entity entity, String tag) {
        try {
            return entity.getScoreboardTags().contains(tag);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void removeTaggedHologramEntities(String key) {
        String keyTag = getHologramKeyTag(key);
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (hasScoreboardTag(entity, keyTag)) {
                    entity.remove();
                }
            }
        }
    }

    private void cleanupStaleHologramEntities(String key, Location location, int nonEmptyLineCount) {
        double lineSpacing = ConfigManager.getInstance().getHologramLineSpacing();
        double displayHeight = Math.max(1, nonEmptyLineCount) * Math.max(0.1D, lineSpacing);
        double yRadius = Math.max(1.0D, displayHeight + HOLOGRAM_CLEANUP_Y_PADDING);
        removeHologramEntitiesAtLocation(location, HOLOGRAM_CLEANUP_XZ_RADIUS, yRadius, getHologramKeyTag(key));
    }

    private void cleanupDuplicateHologramEntities(String key, Location location, int nonEmptyLineCount, List<Entity> keepEntities) {
        if (location == null || location.getWorld() == null)
            return;

        Set<UUID> keep = new HashSet<>();
        if (keepEntities != null) {
            for (Entity entity : keepEntities) {
                if (entity != null && !entity.isDead()) {
                    keep.add(entity.getUniqueId());
                }
            }
        }

        double lineSpacing = ConfigManager.getInstance().getHologramLineSpacing();
        double displayHeight = Math.max(1, nonEmptyLineCount) * Math.max(0.1D, lineSpacing);
        double yRadius = Math.max(1.0D, displayHeight + HOLOGRAM_CLEANUP_Y_PADDING);
        String keyTag = getHologramKeyTag(key);
        for (Entity entity : location.getWorld().getNearbyEntities(location, HOLOGRAM_CLEANUP_XZ_RADIUS, yRadius, HOLOGRAM_CLEANUP_XZ_RADIUS)) {
            if (entity == null || entity.isDead() || keep.contains(entity.getUniqueId()))
                continue;
            if (hasScoreboardTag(entity, keyTag) || isTaggedOrLegacyHologram(entity)) {
                entity.remove();
            }
        }
    }

    private void removeArmorStandsAtLocation(Location location, double radius) {
        removeHologramEntitiesAtLocation(location, radius, radius * 2.0D, null);
    }

    private void removeHologramEntitiesAtLocation(Location location, double xzRadius, double yRadius, String keyTag) {
        if (location == null || location.getWorld() == null)
            return;

        for (Entity entity : location.getWorld().getNearbyEntities(location, xzRadius, yRadius, xzRadius)) {
            if (entity == null || entity.isDead())
                continue;
            if (keyTag != null && hasScoreboardTag(entity, keyTag)) {
                entity.remove();
                continue;
            }
            if (isTaggedOrLegacyHologram(entity)) {
                entity.remove();
            }
        }
    }

    private boolean isTaggedOrLegacyHologram(Entity entity) {
        if (hasScoreboardTag(entity, HOLOGRAM_TAG)) {
            return true;
        }

        if (!(entity instanceof ArmorStand))
            return false;

        ArmorStand stand = (ArmorStand) entity;
        String customName = stand.getCustomName();
        return stand.isValid()
                && !stand.isVisible()
                && !stand.hasGravity()
                && !stand.hasBasePlate()
                && stand.isMarker()
                && stand.isCustomNameVisible()
                && customName != null
                && !customName.trim().isEmpty();
    }

    public void createParkourHolograms(Parkour parkour) {
        if (!parkour.isHologramsEnabled()) {
            return;
        }

        String baseKey = parkour.getName().toLowerCase(Locale.ROOT);

        if (parkour.isStartHologramEnabled() && parkour.getStartLocation() != null) {
            double offset = ConfigManager.getInstance().getStartHologramOffset();
            Location baseLoc = parkour.getStartHologramLocation() != null ? parkour.getStartHologramLocation() : parkour.getStartLocation();
            Location hologramLoc = baseLoc.clone().add(0, offset, 0);

            List<String> startLines = parkour.getStartHologram().getLines();
            boolean hasBestTime = false;
            for (String line : startLines) {
                if (line.contains("%best_time%")) {
                    hasBestTime = true;
                    break;
                }
            }

            if (hasBestTime) {
                // Best time is looked up asynchronously, the hologram is created back on the main thread
                RecordsManager.getInstance().getTopRecords(parkour.getName(), 1).thenAccept(records -> {
                    String bestTime = records.isEmpty()
                            ? ConfigManager.getInstance().getLeaderboardNoRecordTime()
                            : records.get(0).getFormattedTime();
                    List<String> resolved = new ArrayList<>();
                    for (String line : startLines) {
                        resolved.add(line.replace("%best_time%", bestTime));
                    }
                    plugin.getServer().getScheduler().runTask(plugin, () -> createHologram(baseKey + "_start", hologramLoc, resolved, parkour));
                });
            } else {
                createHologram(baseKey + "_start", hologramLoc, startLines, parkour);
            }
        }

        if (parkour.isEndHologramEnabled() && parkour.getEndLocation() != null) {
            double offset = ConfigManager.getInstance().getEndHologramOffset();
            Location baseLoc = parkour.getEndHologramLocation() != null ? parkour.getEndHologramLocation() : parkour.getEndLocation();
            Location hologramLoc = baseLoc.clone().add(0, offset, 0);
            createHologram(baseKey + "_end", hologramLoc, parkour.getEndHologram().getLines(), parkour);
        }

        List<Checkpoint> checkpoints = parkour.getCheckpoints();
        for (int i = 0; i < checkpoints.size(); i++) {
            Checkpoint checkpoint = checkpoints.get(i);
            if (parkour.isCheckpointHologramEnabled(i)) {
                HologramData hologramData = parkour.getCheckpointHologram(i);
                double offset = ConfigManager.getInstance().getCheckpointHologramOffset();
                Location baseLoc = parkour.getCheckpointHologramLocation(i);
                if (baseLoc == null)
                    baseLoc = checkpoint.getLocation();
                Location hologramLoc = baseLoc.clone().add(0, offset, 0);

                List<String> lines = new ArrayList<>();
                for (String line : hologramData.getLines()) {
                    lines.add(line.replace("%checkpoint%", "&l" + (i + 1)));
                }
                createHologram(baseKey + "_checkpoint_" + i, hologramLoc, lines, parkour);
            }
        }

        if (parkour.isLeaderboardHologramEnabled() && parkour.getLeaderboardLocation() != null) {
            updateLeaderboardHologram(parkour);
        }
    }

    public void updateLeaderboardHologram(Parkour parkour) {
        if (!parkour.isHologramsEnabled() || !parkour.isLeaderboardHologramEnabled()) {
            return;
        }

        if (parkour.getLeaderboardLocation() == null) {
            return;
        }

        int leaderboardSize = Math.max(1, parkour.getLeaderboardHologram().getLeaderboardSize());
        String hologramKey = parkour.getName().toLowerCase(Locale.ROOT) + "_leaderboard";
        if (!holograms.containsKey(hologramKey)) {
            createLeaderboardHologramNow(parkour, Collections.emptyList(), leaderboardSize);
        }

        RecordsManager.getInstance().getTopRecords(parkour.getName(), leaderboardSize).thenAccept(records -> {
            plugin.getServer().getScheduler().runTask(plugin, () -> createLeaderboardHologramNow(parkour, records, leaderboardSize));
        });
    }

    public void moveLeaderboardHologram(Parkour parkour) {
        if (parkour == null || parkour.getLeaderboardLocation() == null) {
            return;
        }

        String hologramKey = parkour.getName().toLowerCase(Locale.ROOT) + "_leaderboard";
        removeHologram(hologramKey);
        int leaderboardSize = Math.max(1, parkour.getLeaderboardHologram().getLeaderboardSize());
        createLeaderboardHologramNow(parkour, Collections.<ParkourRecord>emptyList(), leaderboardSize);
        updateLeaderboardHologram(parkour);
    }

    private void createLeaderboardHologramNow(Parkour parkour, List<ParkourRecord> records, int leaderboardSize) {
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, () -> createLeaderboardHologramNow(parkour, records, leaderboardSize));
            return;
        }

        if (parkour == null || parkour.getLeaderboardLocation() == null) {
            return;
        }

        List<String> lines = buildLeaderboardLines(parkour, records == null ? Collections.<ParkourRecord>emptyList() : records, leaderboardSize);
        String hologramKey = parkour.getName().toLowerCase(Locale.ROOT) + "_leaderboard";
        double offset = ConfigManager.getInstance().getLeaderboardHologramOffset();
        Location baseLocation = parkour.getLeaderboardLocation().clone().add(0, offset, 0);
        String signature = computeLeaderboardSignature(lines);

        if (signature.equals(leaderboardRenderSignatures.get(hologramKey))
                && holograms.containsKey(hologramKey)
                && isTrackedHologramAtLocation(hologramKey, baseLocation)) {
            return;
        }

        if (holograms.containsKey(hologramKey)
                && isTrackedHologramAtLocation(hologramKey, baseLocation)) {
            cleanupDuplicateHologramEntities(hologramKey, baseLocation, countNonEmpty(lines), holograms.get(hologramKey));
            updateHologram(hologramKey, lines);
        } else {
            removeHologram(hologramKey);
            createHologram(hologramKey, baseLocation, lines, parkour);
        }
        leaderboardRenderSignatures.put(hologramKey, signature);
    }

    private String computeLeaderboardSignature(List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return "empty";
        }

        StringBuilder builder = new StringBuilder(lines.size() * 32);
        for (String line : lines) {
            builder.append(line == null ? "" : line).append('\u0001');
        }
        return Integer.toHexString(builder.toString().hashCode());
    }

    private List<String> buildLeaderboardLines(Parkour parkour, List<ParkourRecord> records, int leaderboardSize) {
        List<String> lines = new ArrayList<>();
        List<String> header = ConfigManager.getInstance().getLeaderboardHeaderLines();
        if (parkour.getLeaderboardHologram().getLines() != null
                && !parkour.getLeaderboardHologram().getLines().isEmpty()) {
            header = parkour.getLeaderboardHologram().getLines();
        }

        int updateIntervalSeconds = ConfigManager.getInstance().getLeaderboardUpdateIntervalSeconds();
        int displayValue;
        String displayUnit;
        if (updateIntervalSeconds >= 60 && updateIntervalSeconds % 60 == 0) {
            displayValue = updateIntervalSeconds / 60;
            displayUnit = ConfigManager.getInstance().getUnitLabelMinutes(displayValue);
        } else {
            displayValue = Math.max(1, updateIntervalSeconds);
            displayUnit = ConfigManager.getInstance().getUnitLabelSeconds(displayValue);
        }

        for (String headerLine : header) {
            lines.add(headerLine
                    .replace("%update-interval%", String.valueOf(displayValue))
                    .replace("%update-unit%", displayUnit));
        }
        lines.add("");

        String colorizedFormat = Utils.colorize(ConfigManager.getInstance().getLeaderboardEntryFormat());
        boolean showPrefix = ConfigManager.getInstance().isHologramShowPrefix();
        String noRecordPlayer = ConfigManager.getInstance().getLeaderboardNoRecordPlayer();
        String noRecordTime = ConfigManager.getInstance().getLeaderboardNoRecordTime();
        List<ParkourRecord> safeRecords = records == null ? Collections.<ParkourRecord>emptyList() : records;

        for (int i = 0; i < leaderboardSize; i++) {
            String position = Utils.colorize(ConfigManager.getInstance().getLeaderboardPositionColor(i + 1) + "#" + (i + 1));
            String prefix = "";
            String playerName = Utils.colorize(noRecordPlayer);
            String time = Utils.colorize("&e" + noRecordTime);

            if (i < safeRecords.size()) {
                ParkourRecord record = safeRecords.get(i);
                prefix = showPrefix ? getColoredPrefix(record) : "";
                playerName = Utils.colorize(record.getPlayerName());
                time = Utils.colorize("&e" + record.getFormattedTime());
            }

            lines.add(colorizedFormat
                    .replace("%pos%", position)
                    .replace("%prefix%", prefix)
                    .replace("%player%", playerName)
                    .replace("%time%", time));
        }

        return lines;
    }

    private boolean isTrackedHologramAtLocation(String hologramKey, Location baseLocation) {
        List<Entity> entities = holograms.get(hologramKey);
        if (entities == null || entities.isEmpty() || baseLocation == null || baseLocation.getWorld() == null) {
            return false;
        }

        for (Entity entity : entities) {
            if (entity == null || entity.isDead())
                continue;
            Location loc = entity.getLocation();
            return loc.getWorld() != null
                    && loc.getWorld().equals(baseLocation.getWorld())
                    && loc.distanceSquared(baseLocation) <= 1.0;
        }
        return false;
    }

    private String getColoredPrefix(ParkourRecord record) {
        LuckPermsHook hook = LuckPermsHook.getInstance();
        if (hook == null || !hook.isAvailable()) {
            return "";
        }

        String prefix = hook.getBestLabelColored(record.getPlayerUUID());
        if (prefix == null)
            return "";
        return Utils.colorize(prefix.replace('\u00a7', '&'));
    }

    public void removeParkourHolograms(String parkourName) {
        String key = parkourName.toLowerCase(Locale.ROOT);
        removeHologram(key + "_start");
        removeHologram(key + "_end");
        removeHologram(key + "_leaderboard");

        for (int i = 0; i < 100; i++) {
            removeHologram(key + "_checkpoint_" + i);
        }

        Parkour parkour = ParkourManager.getInstance() != null ? ParkourManager.getInstance().getParkour(parkourName) : null;
        if (parkour != null) {
            double startOffset = ConfigManager.getInstance().getStartHologramOffset();
            double endOffset = ConfigManager.getInstance().getEndHologramOffset();
            double checkpointOffset = ConfigManager.getInstance().getCheckpointHologramOffset();

            if (parkour.getStartLocation() != null) {
                Location baseLoc = parkour.getStartHologramLocation() != null ? parkour.getStartHologramLocation() : parkour.getStartLocation();
                Location hologramLoc = baseLoc.clone().add(0, startOffset, 0);
                removeArmorStandsAtLocation(hologramLoc, 2.0);
            }

            if (parkour.getEndLocation() != null) {
                Location baseLoc = parkour.getEndHologramLocation() != null ? parkour.getEndHologramLocation() : parkour.getEndLocation();
                Location hologramLoc = baseLoc.clone().add(0, endOffset, 0);
                removeArmorStandsAtLocation(hologramLoc, 2.0);
            }

            if (parkour.getLeaderboardLocation() != null) {
                removeArmorStandsAtLocation(parkour.getLeaderboardLocation(), 2.0);
            }

            List<Checkpoint> checkpoints = parkour.getCheckpoints();
            for (int i = 0; i < checkpoints.size(); i++) {
                Checkpoint checkpoint = checkpoints.get(i);
                Location baseLoc = parkour.getCheckpointHologramLocation(i);
                if (baseLoc == null)
                    baseLoc = checkpoint.getLocation();
                Location hologramLoc = baseLoc.clone().add(0, checkpointOffset, 0);
                removeArmorStandsAtLocation(hologramLoc, 2.0);
            }
        }
    }

    public boolean removeHologramByType(String parkourName, String typeKey, Integer checkpointIndex) {
        String key = buildKey(parkourName, typeKey, checkpointIndex);
        boolean existed = holograms.containsKey(key);
        removeHologram(key);
        return existed;
    }

    private String buildKey(String parkourName, String typeKey, Integer checkpointIndex) {
        String base = parkourName.toLowerCase(Locale.ROOT);
        if ("start".equalsIgnoreCase(typeKey))
            return base + "_start";
        if ("end".equalsIgnoreCase(typeKey))
            return base + "_end";
        if ("leaderboard".equalsIgnoreCase(typeKey))
            return base + "_leaderboard";
        if ("checkpoint".equalsIgnoreCase(typeKey) && checkpointIndex != null && checkpointIndex >= 0) {
            return base + "_checkpoint_" + checkpointIndex;
        }
        return base;
    }

    public void removeAllHolograms() {
        if (leaderboardTaskId != -1) {
            Bukkit.getScheduler().cancelTask(leaderboardTaskId);
            leaderboardTaskId = -1;
        }
        stopVisibilityRangeTask();

        for (String key : new ArrayList<>(holograms.keySet())) {
            removeHologram(key);
        }

        // Safety net: remove any tagged hologram entities that survived
        cleanupOrphanedHolograms();
    }

    public void reloadAllHolograms() {
        removeAllHolograms();

        for (Parkour parkour : ParkourManager.getInstance().getParkours()) {
            if (parkour.isValid() && parkour.isHologramsEnabled()) {
                parkour.setStartHologramEnabled(true);
                parkour.setEndHologramEnabled(true);
                parkour.setLeaderboardHologramEnabled(true);

                for (int i = 0; i < parkour.getCheckpoints().size(); i++) {
                    parkour.enableCheckpointHologram(i);
                }
            }
        }

        for (Parkour parkour : ParkourManager.getInstance().getParkours()) {
            if (parkour.isValid()) {
                createParkourHolograms(parkour);
            }
        }
    }

    public void startLeaderboardUpdateTask() {
        if (leaderboardTaskId != -1) {
            Bukkit.getScheduler().cancelTask(leaderboardTaskId);
            leaderboardTaskId = -1;
        }

        int seconds = ConfigManager.getInstance().getLeaderboardUpdateIntervalSeconds();
        long periodTicks = Math.max(1, seconds) * 20L;

        leaderboardTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            for (Parkour parkour : ParkourManager.getInstance().getParkours()) {
                if (parkour.getLeaderboardLocation() != null) {
                    updateLeaderboardHologram(parkour);
                }

                if (parkour.isHologramsEnabled() && parkour.isStartHologramEnabled() && parkour.getStartLocation() != null) {
                    List<String> startLines = parkour.getStartHologram().getLines();
                    boolean hasBestTime = false;
                    for (String line : startLines) {
                        if (line.contains("%best_time%")) {
                            hasBestTime = true;
                            break;
                        }
                    }
                    if (hasBestTime) {
                        final String key = parkour.getName().toLowerCase(Locale.ROOT);
                        RecordsManager.getInstance().getTopRecords(parkour.getName(), 1).thenAccept(records -> {
                            String bestTime = records.isEmpty()
                                    ? ConfigManager.getInstance().getLeaderboardNoRecordTime()
                                    : records.get(0).getFormattedTime();

                            List<String> resolved = new ArrayList<>();
                            for (String line : startLines) {
                                resolved.add(line.replace("%best_time%", bestTime));
                            }

                            Bukkit.getScheduler().runTask(plugin, () -> {
                                double offset = ConfigManager.getInstance().getStartHologramOffset();
                                Location baseLoc = parkour.getStartHologramLocation() != null ? parkour.getStartHologramLocation() : parkour.getStartLocation();
                                createHologram(key + "_start", baseLoc.clone().add(0, offset, 0), resolved);
                            });
                        });
                    }
                }
            }
        }, periodTicks, periodTicks).getTaskId();

        startVisibilityRangeTask();
    }

    public void startVisibilityRangeTask() {
        if (visibilityRangeTaskId != -1) {
            Bukkit.getScheduler().cancelTask(visibilityRangeTaskId);
            visibilityRangeTaskId = -1;
        }
        double range = ConfigManager.getInstance().getHologramVisibilityRange();
        if (range <= 0) return; // Feature disabled; 0 means unlimited

        visibilityRangeTaskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            double r = ConfigManager.getInstance().getHologramVisibilityRange();
            if (r <= 0) return;
            double rangeSq = r * r;

            for (Player pl : Bukkit.getOnlinePlayers()) {
                for (Map.Entry<String, List<Entity>> entry : holograms.entrySet()) {
                    for (Entity entity : entry.getValue()) {
                        if (entity == null || !entity.isValid()) continue;

                        if (!entity.getWorld().equals(pl.getWorld())) {
                            setEntityVisibleForPlayer(pl, entity, false);
                            continue;
                        }

                        double distSq = entity.getLocation().distanceSquared(pl.getLocation());
                        setEntityVisibleForPlayer(pl, entity, distSq <= rangeSq);
                    }
                }
            }
        }, 20L, 20L).getTaskId();
    }

    public void stopVisibilityRangeTask() {
        if (visibilityRangeTaskId != -1) {
            Bukkit.getScheduler().cancelTask(visibilityRangeTaskId);
            visibilityRangeTaskId = -1;
        }
    }

    private void setEntityVisibleForPlayer(Player player, Entity entity, boolean visible) {
        try {
            if (visible) {
                player.getClass().getMethod("showEntity", Plugin.class, Entity.class)
                        .invoke(player, plugin, entity);
            } else {
                player.getClass().getMethod("hideEntity", Plugin.class, Entity.class)
                        .invoke(player, plugin, entity);
            }
        } catch (NoSuchMethodException ignored) {
            // Server version doesn't support per-player entity hiding
        } catch (Throwable ignored) {
            // Fail silently to avoid affecting other functionality
        }
    }

    public void cleanupOrphanedHolograms() {
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                boolean isOurs = hasScoreboardTag(entity, HOLOGRAM_TAG);
                if (!isOurs) continue;

                boolean tracked = false;
                for (List<Entity> list : holograms.values()) {
                    if (list.contains(entity)) {
                        tracked = true;
                        break;
                    }
                }
                if (!tracked) {
                    entity.remove();
                    removed++;
                }
            }
        }
        if (removed > 0) {
            plugin.getLogger().info("[HologramManager] Cleaned up " + removed + " orphaned hologram entities.");
        }
    }

    /**
     * Removes tagged hologram entities that are not tracked and recreates the
     * holograms of every valid parkour that has holograms enabled.
     * Runs on the main thread.
     */
    public void recoverLoadedHolograms() {
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, this::recoverLoadedHolograms);
            return;
        }

        cleanupOrphanedHolograms();

        if (ParkourManager.getInstance() == null) {
            return;
        }

        for (Parkour parkour : ParkourManager.getInstance().getParkours()) {
            if (!parkour.isValid() || !parkour.isHologramsEnabled()) {
                continue;
            }
            createParkourHolograms(parkour);
        }
    }

    /**
     * Called when a chunk loads. Cleans up any phantom hologram entities
     * not tracked in our in-memory map, then re-creates holograms from
     * persisted parkour data so they stay in sync after chunk unload/load.
     */
    public void handleChunkLoad(Chunk chunk) {
        if (chunk == null) return;

        // 1. Remove phantom entities — entities in the chunk with our tag but not tracked
        Set<UUID> trackedUUIDs = new HashSet<>();
        for (List<Entity> list : holograms.values()) {
            for (Entity entity : list) {
                if (entity != null && !entity.isDead()) {
                    trackedUUIDs.add(entity.getUniqueId());
                }
            }
        }
        for (Entity entity : chunk.getEntities()) {
            if (trackedUUIDs.contains(entity.getUniqueId())) continue;
            if (hasScoreboardTag(entity, HOLOGRAM_TAG)) {
                entity.remove();
            }
        }

        // 2. Recreate holograms for parkours whose locations are within this chunk
        if (ParkourManager.getInstance() == null) return;

        int cx = chunk.getX();
        int cz = chunk.getZ();
        String worldName = chunk.getWorld().getName();

        for (Parkour parkour : ParkourManager.getInstance().getParkours()) {
            if (!parkour.isHologramsEnabled()) continue;
            if (!parkourHasLocationInChunk(parkour, worldName, cx, cz)) continue;
            createParkourHolograms(parkour);
        }
    }

    private boolean parkourHasLocationInChunk(Parkour parkour, String worldName, int cx, int cz) {
        Location[] locations = {
                parkour.getStartLocation(),
                parkour.getEndLocation(),
                parkour.getLeaderboardLocation()
        };
        for (Location loc : locations) {
            if (loc == null || loc.getWorld() == null) continue;
            if (!worldName.equals(loc.getWorld().getName())) continue;
            if (loc.getBlockX() >> 4 == cx && loc.getBlockZ() >> 4 == cz) {
                return true;
            }
        }
        for (Checkpoint checkpoint : parkour.getCheckpoints()) {
            Location loc = checkpoint.getLocation();
            if (loc == null || loc.getWorld() == null) continue;
            if (!worldName.equals(loc.getWorld().getName())) continue;
            if (loc.getBlockX() >> 4 == cx && loc.getBlockZ() >> 4 == cz) {
                return true;
            }
        }
        return false;
    }
}
