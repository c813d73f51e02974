// Stand-in server implementation for tests and the start: not a real server, see README.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Service providers by service class; load gives the provider of highest priority. */
public class StandinServicesManager implements ServicesManager {
    private final Map<Class<?>, List<Registration>> providers = new ConcurrentHashMap<>();

    private static final class Registration {
        final Object provider;
        final Plugin plugin;
        final ServicePriority priority;

        Registration(Object provider, Plugin plugin, ServicePriority priority) {
            this.provider = provider;
            this.plugin = plugin;
            this.priority = priority;
        }
    }

    /**
     * Registering here fires no ServiceRegisterEvent, unlike Bukkit's services manager, which
     * calls one for each registration.
     */
    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.computeIfAbsent(service, k -> new ArrayList<>())
                .add(new Registration(provider, plugin, priority));
    }

    @Override
    public <T> T load(Class<T> service) {
        List<Registration> list = providers.get(service);
        if (list == null || list.isEmpty()) {
            return null;
        }
        Registration best = null;
        for (Registration r : list) {
            if (best == null || r.priority.ordinal() > best.priority.ordinal()) {
                best = r;
            }
        }
        return service.cast(best.provider);
    }

    /** Drops the registrations of a plug-in. */
    void unregisterAll(Plugin plugin) {
        // No ServiceUnregisterEvent is fired for the dropped registrations, unlike Bukkit's
        // services manager.
        for (List<Registration> list : providers.values()) {
            list.removeIf(r -> r.plugin == plugin);
        }
    }
}
