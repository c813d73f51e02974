package stan.utils;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

import stan.managers.ParkourManager;
import stan.managers.RecordsManager;
import stan.models.Parkour;
import stan.models.ParkourRecord;

/**
 * PlaceholderAPI expansion for parkour leaderboard and personal records.
 *
 * <p>Provides placeholders for displaying top-100 leaderboard records and
 * personal best times.</p>
 *
 * <h3>Leaderboard placeholders</h3>
 * <ul>
 *   <li>{@code %parkour_top_default_1_player%} - #1 player name</li>
 *   <li>{@code %parkour_top_default_1_time%} - #1 formatted time</li>
 *   <li>{@code %parkour_top_default_2_player%} - #2 player name</li>
 *   <li>... up to {@code %parkour_top_default_100_player%}</li>
 * </ul>
 *
 * <h3>Personal record placeholders</h3>
 * <ul>
 *   <li>{@code %parkour_personal_default_time%} - requesting player's formatted time</li>
 *   <li>{@code %parkour_personal_default_rank%} - requesting player's rank (1-100, or "---")</li>
 * </ul>
 */
public class ParkourPlaceholderExpansion extends PlaceholderExpansion {

    @Override
    public String getIdentifier() {
        return "parkour";
    }

    @Override
    public String getAuthor() {
        return "Rowan Ashby";
    }

    @Override
    public String getVersion() {
        return "1.0.4";
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // %parkour_count% - total number of loaded parkours
        if ("count".equalsIgnoreCase(params)) {
            // Checked before the prefix branches so "count" never reaches the split logic.
            return String.valueOf(ParkourManager.getInstance().getParkours().size());
        }

        // Leaderboard: %parkour_top_<parkour>_<position>_<field>%
        if (params.toLowerCase().startsWith("top_")) {
            String rest = params.substring("top_".length());
            // Parkour names may contain underscores, so only the last two parts are taken as
            // position and field and the rest is rejoined as the name. For example,
            // "my_course_3_time" gives the name "my_course", position 3 and field "time".
            String[] parts = rest.split("_");
            if (parts.length < 3) return null;

            String field = parts[parts.length - 1].toLowerCase();
            String posStr = parts[parts.length - 2];
            // Rebuild parkour name from remaining parts
            StringBuilder nameBuilder = new StringBuilder();
            for (int i = 0; i < parts.length - 2; i++) {
                if (i > 0) nameBuilder.append("_");
                nameBuilder.append(parts[i]);
            }
            String parkourName = resolveParkourName(nameBuilder.toString());
            // A name of "auto" resolves only when exactly one parkour is loaded; otherwise it
            // resolves like an unknown name.
            if (parkourName == null) return "Unknown";

            int pos;
            try {
                pos = Integer.parseInt(posStr);
            } catch (NumberFormatException e) {
                return "Unknown";
            }
            // Positions are limited to 1 to 100, matching the largest limit requested from the
            // records store.
            if (pos < 1 || pos > 100) return "Unknown";

            // Only pos records are requested, which is just enough to read entry pos - 1.
            List<ParkourRecord> records = fetchTopRecords(parkourName, pos);
            // A missing entry, including a failed or timed-out fetch, shows a placeholder dash
            // value instead of null so the display stays filled.
            if (records == null || records.size() < pos) {
                return field.equals("time") ? "--:--" : "---";
            }

            ParkourRecord record = records.get(pos - 1);
            if ("player".equals(field)) {
                return record.getPlayerName();
            } else if ("time".equals(field)) {
                return record.getFormattedTime();
            }
        }

        // Personal record: %parkour_personal_<parkour>_<field>%
        if (params.toLowerCase().startsWith("personal_") && player != null) {
            String rest = params.substring("personal_".length());
            String[] parts = rest.split("_");
            if (parts.length < 2) return null;

            String field = parts[parts.length - 1].toLowerCase();
            StringBuilder nameBuilder = new StringBuilder();
            for (int i = 0; i < parts.length - 1; i++) {
                if (i > 0) nameBuilder.append("_");
                nameBuilder.append(parts[i]);
            }
            String parkourName = resolveParkourName(nameBuilder.toString());
            if (parkourName == null) return "Unknown";

            if ("time".equals(field)) {
                ParkourRecord record = fetchPersonalRecord(player, parkourName);
                return record == null ? "--:--" : record.getFormattedTime();
            } else if ("rank".equals(field)) {
                // Fetch personal record first, then find rank
                ParkourRecord record = fetchPersonalRecord(player, parkourName);
                if (record == null) return "---";
                List<ParkourRecord> top = fetchTopRecords(parkourName, 100);
                if (top == null) return "---";
                // Rank is the 1-based position of the player's UUID in the top 100; a player
                // outside it shows "---".
                for (int i = 0; i < top.size(); i++) {
                    if (top.get(i).getPlayerUUID().equals(player.getUniqueId())) {
                        return String.valueOf(i + 1);
                    }
                }
                return "---";
            }
        }

        return null;
    }

    // =================================================================================
    // Helpers
    // =================================================================================

    /**
     * Resolves a parkour name for placeholder usage.
     *
     * <p>If the name is {@code "auto"}, returns the name of the single loaded parkour,
     * or {@code null} if no parkours or multiple parkours are loaded.</p>
     *
     * <p>Otherwise, validates the name exists in {@link ParkourManager} and returns it,
     * or {@code null} if not found.</p>
     */
    private String resolveParkourName(String name) {
        if ("auto".equalsIgnoreCase(name)) {
            Collection<Parkour> parkours = ParkourManager.getInstance().getParkours();
            if (parkours.size() == 1) {
                return parkours.iterator().next().getName();
            }
            return null;
        }
        // Validate it exists
        Parkour parkour = ParkourManager.getInstance().getParkour(name);
        return parkour != null ? parkour.getName() : null;
    }

    /**
     * Synchronously fetches top records, waiting at most 500 ms.
     *
     * <p>Returns {@code null} if the async call fails or times out, letting the placeholder
     * return a safe fallback.</p>
     */
    private List<ParkourRecord> fetchTopRecords(String parkourName, int limit) {
        try {
            CompletableFuture<List<ParkourRecord>> future =
                    RecordsManager.getInstance().getTopRecords(parkourName, limit);
            // The caller blocks for up to 500 ms per fetch; a "rank" request can wait on two
            // fetches, so up to about 1 s in total.
            return future.get(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException
                | TimeoutException e) {
            // Interruption, failure and timeout all become null, and callers map null to a dash
            // value.
            return null;
        }
    }

    /**
     * Synchronously fetches a player's personal record, waiting at most 500 ms.
     */
    private ParkourRecord fetchPersonalRecord(Player player, String parkourName) {
        try {
            CompletableFuture<ParkourRecord> future =
                    RecordsManager.getInstance().getRecord(player.getUniqueId(), parkourName);
            return future.get(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException
                | TimeoutException e) {
            return null;
        }
    }
}
