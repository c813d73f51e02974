package stan.managers;

/**
 * Plugin-wide component started first on enable. It holds no state of its own yet.
 */
public class PluginManager {
    private static PluginManager instance;

    private PluginManager() {
    }

    /**
     * Created on the first call and the same instance is returned on every call after that.
     */
    public static PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    public void initialize() {
        // Nothing to set up: no other part reads from this manager.
    }
}
