// Stand-in server implementation for tests and the start: not a real server, see README.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** A boss bar: title, progress and the players it is shown to. */
public class StandinBossBar implements BossBar {
    private volatile String title;
    private volatile double progress = 1.0;
    private volatile boolean visible = true;
    private final List<Player> players = new CopyOnWriteArrayList<>();

    StandinBossBar(String title, BarColor color, BarStyle style) {
        // The colour and style arguments are dropped in this stub, while a Bukkit boss bar keeps
        // them and reports them through getColor and getStyle.
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public double getProgress() {
        return progress;
    }

    @Override
    public void addPlayer(Player player) {
        if (player == null) {
            throw new IllegalArgumentException("player");
        }
        if (!players.contains(player)) {
            players.add(player);
        }
    }

    @Override
    public void removeAll() {
        players.clear();
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    @Override
    public boolean isVisible() {
        return visible;
    }
}
