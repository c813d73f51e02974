/*
 * Holds the text lines and leaderboard size for one hologram kind. At construction the stored
 * lines are filled from ConfigManager's text for the type, or from built-in defaults when config
 * gives nothing. getLines then checks the live config again before falling back to the stored
 * lines. So text set through setLines, addLine or clearLines only shows when config has no text
 * for the type.
 */
package stan.models;

import java.util.ArrayList;
import java.util.List;

import stan.managers.ConfigManager;

/**
 * Represents the data for a hologram in a parkour.
 */
public class HologramData {
    private final String type; // "start", "end", "checkpoint", "leaderboard"
    private List<String> lines;
    private int leaderboardSize; // For leaderboard holograms

    public HologramData(String type) {
        this.type = type;
        this.lines = new ArrayList<>();
        this.leaderboardSize = 10; // Default to top 10
        setDefaultLines();
    }

    /**
     * Non-empty config lines replace the built-in defaults entirely. A type that matches no case,
     * such as an unknown name, is left with no lines.
     */
    private void setDefaultLines() {
        // Load default texts from config if available; otherwise fallback to built-in defaults.
        List<String> cfg = (ConfigManager.getInstance() != null)
                ? ConfigManager.getInstance().getHologramText(type.toLowerCase())
                : new ArrayList<String>();

        if (cfg != null && !cfg.isEmpty()) {
            lines.addAll(cfg);
            return;
        }

        switch (type.toLowerCase()) {
            case "start":
                lines.add("&e&lParkour Challenge");
                lines.add("&a&lStart");
                break;
            case "end":
                lines.add("&e&lParkour Challenge");
                lines.add("&c&lEnd");
                break;
            case "checkpoint":
                lines.add("&e&lParkour Challenge");
                lines.add("&eCheckpoint &l#%checkpoint%");
                break;
            case "leaderboard":
                lines.add("&e&lLeaderboard");
                break;
        }
    }

    public String getType() {
        return type;
    }

    public List<String> getLines() {
        // For the leaderboard type, configured header lines win over everything else. Each return
        // is a fresh list, so a caller editing it never changes this object.
        if ("leaderboard".equalsIgnoreCase(type)) {
            List<String> headerFromCfg = (ConfigManager.getInstance() != null)
                    ? ConfigManager.getInstance().getLeaderboardHeaderLines()
                    : new ArrayList<String>();
            if (headerFromCfg != null && !headerFromCfg.isEmpty()) {
                return new ArrayList<>(headerFromCfg);
            }
        }

        if (ConfigManager.getInstance() != null) {
            List<String> cfg = ConfigManager.getInstance().getHologramText(type.toLowerCase());
            if (cfg != null && !cfg.isEmpty()) {
                return new ArrayList<>(cfg);
            }
        }
        return new ArrayList<>(lines);
    }

    public void setLines(List<String> lines) {
        // The given list is copied, so later changes by the caller do not show here; a null
        // argument throws NullPointerException.
        this.lines = new ArrayList<>(lines);
    }

    public void addLine(String line) {
        this.lines.add(line);
    }

    public void clearLines() {
        this.lines.clear();
    }

    public int getLeaderboardSize() {
        return leaderboardSize;
    }

    public void setLeaderboardSize(int size) {
        // Clamps into 1..50: for example 0 becomes 1, 80 becomes 50, and 25 stays 25.
        this.leaderboardSize = Math.max(1, Math.min(size, 50)); // Limit to 50
    }
}
