/*
 * Keeps the whole configuration of one parkour course: its key locations, checkpoints sorted by
 * order, finish and first-time reward commands, access rules, fallback and death options, and the
 * visibility, text and placement of each hologram. Location getters hand back clones or null, and
 * most collection getters return copies, so outside code changes state through the setters and the
 * add, remove and clear methods. getCheckpointHolograms and the HologramData getters differ and
 * return live objects. Setters store the given locations as passed, without copying them.
 */
package stan.models;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;

public class Parkour {
    private final String name;
    private Location startLocation;
    private Location endLocation;
    private Location resetLocation;
    /**
     * Kept in ascending getOrder order by addCheckpoint, the only method that adds entries. Two
     * checkpoints with the same order can both stay in the list.
     */
    private final List<Checkpoint> checkpoints;
    private final List<String> endCommands;
    private boolean finishRedirect;
    private boolean leaveRedirect;
    private boolean fallbackEnabled;
    /**
     * Boxed so that null can mean no height has been set; it starts as null, and this class does
     * not tie it to fallbackEnabled.
     */
    private Integer fallbackY;
    private boolean deathEnabled;
    private boolean deathRespawnEnabled;
    private boolean requiresParkourItems;
    private String requiredPermission; // empty is stored as null
    private String requiredCompletionParkour; // empty is stored as null
    private boolean hologramsEnabled; // Master hologram switch
    private boolean startHologramEnabled; // Start hologram visibility
    private boolean endHologramEnabled; // End hologram visibility
    private boolean leaderboardHologramEnabled; // Leaderboard hologram visibility
    private HologramData startHologram; // Custom display for start location
    private HologramData endHologram; // Custom display for end location
    /**
     * Keyed by checkpoint index; entries appear through setCheckpointHologram or on the first
     * getCheckpointHologram call for an index.
     */
    private final Map<Integer, HologramData> checkpointHolograms; // Custom display for each checkpoint
    /**
     * Records only the exceptions: an index absent here counts as enabled, including indices that
     * have no checkpoint or hologram at all.
     */
    private final Set<Integer> disabledCheckpointHolograms; // Individually disabled checkpoint holograms
    private Location startHologramLocation; // Custom location for start hologram
    private Location endHologramLocation; // Custom location for end hologram
    /**
     * Holds entries only for indices with a custom location; setting a null location removes the
     * entry.
     */
    private final Map<Integer, Location> checkpointHologramLocations; // Custom locations for checkpoint holograms
    private Location leaderboardLocation; // Custom location for leaderboard hologram
    private HologramData leaderboardHologram; // Custom leaderboard hologram (optional)
    private Location leaveLocation; // Optional custom location for leaving
    private final List<String> firstRewardCommands;

    public Parkour(String name) {
        this.name = name;
        this.checkpoints = new ArrayList<>();
        this.endCommands = new ArrayList<>();
        this.finishRedirect = false;
        this.leaveRedirect = false;
        this.fallbackEnabled = false;
        this.fallbackY = null;
        this.deathEnabled = false;
        // Unlike the other toggles, death respawn and the parkour items requirement start switched
        // on.
        this.deathRespawnEnabled = true;
        this.requiresParkourItems = true;
        this.requiredPermission = null;
        this.requiredCompletionParkour = null;
        this.hologramsEnabled = true; // Default to enabled
        this.startHologramEnabled = true;
        this.endHologramEnabled = true;
        this.leaderboardHologramEnabled = true;
        // Each new HologramData fills its stored lines here, from ConfigManager when it is
        // available and otherwise from built-in defaults.
        this.startHologram = new HologramData("start");
        this.endHologram = new HologramData("end");
        this.checkpointHolograms = new HashMap<>();
        this.disabledCheckpointHolograms = new HashSet<>();
        this.startHologramLocation = null;
        this.endHologramLocation = null;
        this.checkpointHologramLocations = new HashMap<>();
        this.leaderboardHologram = new HologramData("leaderboard");
        this.leaveLocation = null;
        this.firstRewardCommands = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public Location getStartLocation() {
        return startLocation != null ? startLocation.clone() : null;
    }

    public void setStartLocation(Location location) {
        this.startLocation = location;
    }

    public Location getEndLocation() {
        return endLocation != null ? endLocation.clone() : null;
    }

    public void setEndLocation(Location location) {
        this.endLocation = location;
    }

    public Location getResetLocation() {
        return resetLocation != null ? resetLocation.clone() : null;
    }

    public void setResetLocation(Location location) {
        this.resetLocation = location;
    }

    public List<Checkpoint> getCheckpoints() {
        return new ArrayList<>(checkpoints);
    }

    public void addCheckpoint(Checkpoint checkpoint) {
        this.checkpoints.add(checkpoint);
        // Re-sorting after every add keeps the list ordered whatever the insertion order; for
        // example, adding orders 3, 1, 2 leaves 1, 2, 3. List.sort is stable, so checkpoints
        // sharing an order stay in the order they were added.
        this.checkpoints.sort(Comparator.comparingInt(Checkpoint::getOrder));
    }

    public void clearCheckpoints() {
        this.checkpoints.clear();
    }

    public List<String> getEndCommands() {
        return new ArrayList<>(endCommands);
    }

    public void addEndCommand(String command) {
        this.endCommands.add(command);
    }

    public void removeEndCommand(String command) {
        // Removes only the first equal entry; a command that is not in the list is ignored.
        this.endCommands.remove(command);
    }

    public boolean isFinishRedirect() {
        return finishRedirect;
    }

    public void setFinishRedirect(boolean finishRedirect) {
        this.finishRedirect = finishRedirect;
    }

    public boolean isLeaveRedirect() {
        return leaveRedirect;
    }

    public void setLeaveRedirect(boolean leaveRedirect) {
        this.leaveRedirect = leaveRedirect;
    }

    public boolean isFallbackEnabled() {
        return fallbackEnabled;
    }

    public void setFallbackEnabled(boolean fallbackEnabled) {
        this.fallbackEnabled = fallbackEnabled;
    }

    public Integer getFallbackY() {
        return fallbackY;
    }

    public void setFallbackY(Integer fallbackY) {
        this.fallbackY = fallbackY;
    }

    public boolean isDeathEnabled() {
        return deathEnabled;
    }

    public void setDeathEnabled(boolean deathEnabled) {
        this.deathEnabled = deathEnabled;
    }

    public boolean isDeathRespawnEnabled() {
        return deathRespawnEnabled;
    }

    public void setDeathRespawnEnabled(boolean deathRespawnEnabled) {
        this.deathRespawnEnabled = deathRespawnEnabled;
    }

    public boolean isValid() {
        // A course counts as usable only with a start, an end and at least one checkpoint; the
        // reset location and holograms are not checked.
        return startLocation != null && endLocation != null && !checkpoints.isEmpty();
    }

    // Hologram getters and setters
    public boolean isHologramsEnabled() {
        return hologramsEnabled;
    }

    public void setHologramsEnabled(boolean hologramsEnabled) {
        this.hologramsEnabled = hologramsEnabled;
    }

    public HologramData getStartHologram() {
        return startHologram;
    }

    public void setStartHologram(HologramData hologram) {
        this.startHologram = hologram;
    }

    public boolean isStartHologramEnabled() {
        return startHologramEnabled;
    }

    public void setStartHologramEnabled(boolean enabled) {
        this.startHologramEnabled = enabled;
    }

    public Location getStartHologramLocation() {
        return startHologramLocation != null ? startHologramLocation.clone() : null;
    }

    public void setStartHologramLocation(Location location) {
        this.startHologramLocation = location;
    }

    public HologramData getEndHologram() {
        return endHologram;
    }

    public void setEndHologram(HologramData hologram) {
        this.endHologram = hologram;
    }

    public boolean isEndHologramEnabled() {
        return endHologramEnabled;
    }

    public void setEndHologramEnabled(boolean enabled) {
        this.endHologramEnabled = enabled;
    }

    public Location getEndHologramLocation() {
        return endHologramLocation != null ? endHologramLocation.clone() : null;
    }

    public void setEndHologramLocation(Location location) {
        this.endHologramLocation = location;
    }

    public Map<Integer, HologramData> getCheckpointHolograms() {
        // Returns the live map, unlike the other collection getters, so changes made through it
        // change this parkour directly.
        return checkpointHolograms;
    }

    public HologramData getCheckpointHologram(int checkpointIndex) {
        // Creates and stores a default checkpoint hologram on first request, so even a plain read
        // adds a map entry for that index.
        return checkpointHolograms.computeIfAbsent(checkpointIndex, k -> new HologramData("checkpoint"));
    }

    public void setCheckpointHologram(int checkpointIndex, HologramData hologram) {
        checkpointHolograms.put(checkpointIndex, hologram);
    }

    // Check if individual checkpoint hologram is enabled
    public boolean isCheckpointHologramEnabled(int checkpointIndex) {
        return !disabledCheckpointHolograms.contains(checkpointIndex);
    }

    // Disable individual checkpoint hologram
    public void disableCheckpointHologram(int checkpointIndex) {
        disabledCheckpointHolograms.add(checkpointIndex);
    }

    // Enable individual checkpoint hologram
    public void enableCheckpointHologram(int checkpointIndex) {
        // Removing an index that was never disabled changes nothing.
        disabledCheckpointHolograms.remove(checkpointIndex);
    }

    // Get disabled checkpoint holograms set
    public Set<Integer> getDisabledCheckpointHolograms() {
        return new HashSet<>(disabledCheckpointHolograms);
    }

    public Location getCheckpointHologramLocation(int checkpointIndex) {
        Location loc = checkpointHologramLocations.get(checkpointIndex);
        return loc != null ? loc.clone() : null;
    }

    public void setCheckpointHologramLocation(int checkpointIndex, Location location) {
        // Removing on null lets getCheckpointHologramLocation return null again for that index.
        if (location == null) {
            checkpointHologramLocations.remove(checkpointIndex);
        } else {
            checkpointHologramLocations.put(checkpointIndex, location);
        }
    }

    public Map<Integer, Location> getCheckpointHologramLocations() {
        return new HashMap<>(checkpointHologramLocations);
    }

    // Leaderboard hologram methods
    public Location getLeaderboardLocation() {
        return leaderboardLocation != null ? leaderboardLocation.clone() : null;
    }

    public void setLeaderboardLocation(Location location) {
        this.leaderboardLocation = location;
    }

    public HologramData getLeaderboardHologram() {
        return leaderboardHologram;
    }

    public void setLeaderboardHologram(HologramData hologram) {
        this.leaderboardHologram = hologram;
    }

    public boolean isLeaderboardHologramEnabled() {
        return leaderboardHologramEnabled;
    }

    public void setLeaderboardHologramEnabled(boolean enabled) {
        this.leaderboardHologramEnabled = enabled;
    }

    // Parkour item management
    public boolean isRequiresParkourItems() {
        return requiresParkourItems;
    }

    public void setRequiresParkourItems(boolean requires) {
        this.requiresParkourItems = requires;
    }

    // Permission gating
    public String getRequiredPermission() {
        return requiredPermission;
    }

    public void setRequiredPermission(String requiredPermission) {
        // Normalize empty strings to null for clarity
        this.requiredPermission = (requiredPermission != null && requiredPermission.trim().isEmpty()) ? null : requiredPermission;
    }

    public String getRequiredCompletionParkour() {
        return requiredCompletionParkour;
    }

    public void setRequiredCompletionParkour(String requiredCompletionParkour) {
        // Normalize empty strings to null
        this.requiredCompletionParkour = (requiredCompletionParkour != null && requiredCompletionParkour.trim().isEmpty()) ? null : requiredCompletionParkour;
    }

    public Location getLeaveLocation() {
        // Falls back to the reset location, itself cloned or null, when no leave location is set.
        // Use getRawLeaveLocation to see whether one was actually set.
        return leaveLocation != null ? leaveLocation.clone() : getResetLocation();
    }

    /**
     * Returns null when no leave location is set, with no fallback, so callers can tell the two
     * cases apart.
     */
    public Location getRawLeaveLocation() { return leaveLocation != null ? leaveLocation.clone() : null; }

    public void setLeaveLocation(Location location) {
        this.leaveLocation = location;
    }

    public List<String> getFirstRewardCommands() {
        return new ArrayList<>(firstRewardCommands);
    }

    public void addFirstRewardCommand(String cmd) {
        // Null or blank commands are dropped without notice.
        if (cmd != null && !cmd.trim().isEmpty()) firstRewardCommands.add(cmd);
    }

    public void setFirstRewardCommands(List<String> cmds) {
        // Clearing first means a null list empties the rewards. Blank and null entries are
        // skipped: for example, ["a", " ", null] keeps only "a".
        firstRewardCommands.clear();
        if (cmds != null) {
            cmds.stream().filter(c -> c != null && !c.trim().isEmpty()).forEach(firstRewardCommands::add);
        }
    }

    public void clearFirstRewardCommands() {
        firstRewardCommands.clear();
    }

}
