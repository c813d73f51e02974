package stan.models;

import java.util.UUID;

/**
 * One player's best time on one parkour, as stored in records.yml or the database.
 */
public class ParkourRecord {
    private final UUID playerUUID;
    private final String playerName;
    private final String parkourName;
    /**
     * In milliseconds, the unit formatTime reads.
     */
    private final long time;
    private final long timestamp;

    public ParkourRecord(UUID playerUUID, String playerName, String parkourName, long time, long timestamp) {
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.parkourName = parkourName;
        this.time = time;
        this.timestamp = timestamp;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public String getPlayerName() {
        return playerName;
    }

    public long getTime() {
        return time;
    }

    public String getFormattedTime() {
        return formatTime(time);
    }

    /**
     * The finish message shows its own time next to this record's, so both use the same text:
     * "05.300", "01:05.300" or "01:02:03.456".
     */
    public static String formatTime(long millis) {
        // Example: 3723456 ms gives hours 1, minutes 62 % 60 = 2, seconds 3723 % 60 = 3 and 456
        // ms, shown as "01:02:03.456". Hours do not wrap, so 100 hours or more shows three digits.
        long hours = millis / 3600000;
        long minutes = millis / 60000 % 60;
        long seconds = millis / 1000 % 60;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis % 1000);
        }
        // Fields that are zero at the front are dropped: 65300 gives "01:05.300" and 5300 gives
        // "05.300".
        if (minutes > 0) {
            return String.format("%02d:%02d.%03d", minutes, seconds, millis % 1000);
        }
        return String.format("%02d.%03d", seconds, millis % 1000);
    }
}
