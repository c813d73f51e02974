// Stand-in server implementation for tests and the start: not a real server, see README.
package standin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** A plain plug-in that is only present (e.g. PlaceholderAPI or ItemsAdder in tests). */
public class StandinPlugin implements Plugin {
    private final String name;
    private final Server server;
    private final File dataFolder;
    private final Logger logger;
    private volatile boolean enabled;

    /** Creates a present, not enabled plug-in. */
    public StandinPlugin(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = StandinServer.prefixedLogger(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /** Sets the enabled flag (the plug-in manager fires the events). */
    public void setEnabled(boolean enabled) {
        // Only sets the flag; unlike JavaPlugin.setEnabled, neither onEnable nor onDisable runs.
        this.enabled = enabled;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }
}
