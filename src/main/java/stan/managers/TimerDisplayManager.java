package stan.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import stan.ParkourPro;
import stan.models.ParkourPlayer;
import stan.models.ParkourRecord;
import stan.utils.Utils;

/**
 * Shows each running player the parkour and the elapsed time in a boss bar.
 */
public class TimerDisplayManager {
    private static TimerDisplayManager instance;
    private final Map<UUID, BossBar> bossBars = new HashMap<>();
    private final BukkitTask task;
    private boolean enabled;
    private String titleFormat;

    /**
     * Config is read before the task starts, so the first pass already has a title format.
     */
    private TimerDisplayManager(ParkourPro plugin) {
        loadConfig();
        // Nothing else creates the bars, so this task keeps them in step with the runs: every
        // 2 ticks (0.1 s) it adds, updates and removes them.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::update, 2L, 2L);
    }

    /**
     * getInstance returns null until this has run. Each call creates a new manager, and that
     * manager starts its own timer.
     */
    public static void initialize(ParkourPro plugin) {
        instance = new TimerDisplayManager(plugin);
    }

    public static TimerDisplayManager getInstance() {
        return instance;
    }

    /**
     * Reads "timer-display.enabled" and "timer-display.title" (placeholders %parkour% and %time%).
     */
    public void loadConfig() {
        // The new values take effect on the next pass. If enabled is turned off, that pass removes
        // every bar.
        enabled = ConfigManager.getInstance().getConfig().getBoolean("timer-display.enabled", true);
        titleFormat = ConfigManager.getInstance().getConfig().getString("timer-display.title", "&e%parkour% &8| &f%time%");
    }

    private void update() {
        // Bars of players who left the run by any path (leave, cancel, delete) or the server go.
        for (UUID uuid : new ArrayList<>(bossBars.keySet())) {
            // The offline check comes first, so ParkourManager is only asked about players who are
            // still online.
            if (!enabled || Bukkit.getPlayer(uuid) == null
                    || !ParkourManager.getInstance().getPlayer(uuid).isInParkour()) {
                removeBossBar(uuid);
            }
        }
        // Stops after the cleanup above, so that no bars are created while the display is
        // disabled.
        if (!enabled) return;

        for (Player player : Bukkit.getOnlinePlayers()) {
            ParkourPlayer parkourPlayer = ParkourManager.getInstance().getPlayer(player.getUniqueId());
            if (!parkourPlayer.isInParkour()) continue;
            // Placeholders are filled in before colorize, so '&' codes inside a parkour name are
            // translated as well.
            String title = Utils.colorize(titleFormat
                    .replace("%parkour%", parkourPlayer.getCurrentParkour())
                    .replace("%time%", ParkourRecord.formatTime(parkourPlayer.getElapsedTime())));
            BossBar bar = bossBars.get(player.getUniqueId());
            // Each bar is created once and shown only to its owner. Later passes only change its
            // title.
            if (bar == null) {
                bar = Bukkit.createBossBar(title, BarColor.YELLOW, BarStyle.SOLID);
                bar.addPlayer(player);
                bossBars.put(player.getUniqueId(), bar);
            } else {
                bar.setTitle(title);
            }
        }
    }

    /**
     * Does nothing for a player who has no bar. removeAll detaches the bar from its viewers before
     * it is dropped.
     */
    public void removeBossBar(UUID uuid) {
        BossBar bar = bossBars.remove(uuid);
        if (bar != null) {
            bar.removeAll();
        }
    }

    public void shutdown() {
        // The task is cancelled first, so a pass cannot recreate bars after they have been removed
        // below.
        task.cancel();
        for (UUID uuid : new ArrayList<>(bossBars.keySet())) {
            removeBossBar(uuid);
        }
    }
}
