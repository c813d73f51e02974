// Stand-in server implementation for tests and the start: not a real server, see README.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plug-in registry and event bus. A handler receives events whose class equals the handler's
 * event class exactly (as with Bukkit's per-class handler lists), in priority order LOWEST to
 * MONITOR, then registration order.
 */
public class StandinPluginManager implements PluginManager {
    private final StandinServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** One registered handler. */
    private static final class Handler {
        final Class<? extends Event> eventClass;
        final EventPriority priority;
        final boolean ignoreCancelled;
        final Listener listener;
        final EventExecutor executor;
        final Plugin plugin;

        Handler(Class<? extends Event> eventClass, EventPriority priority, boolean ignoreCancelled,
                Listener listener, EventExecutor executor, Plugin plugin) {
            this.eventClass = eventClass;
            this.priority = priority;
            this.ignoreCancelled = ignoreCancelled;
            this.listener = listener;
            this.executor = executor;
            this.plugin = plugin;
        }
    }

    StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    /** Adds a plug-in to the registry (not enabled). */
    synchronized void addPlugin(Plugin plugin) {
        if (plugins.containsKey(plugin.getName())) {
            throw new IllegalArgumentException("A plug-in named " + plugin.getName() + " is already present");
        }
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException when the plug-in is not enabled, but this
        // stub accepts the registration; the handlers are then skipped in callEvent until the
        // plug-in is enabled.
        if (listener == null || plugin == null) {
            throw new IllegalArgumentException("Listener and plugin cannot be null");
        }
        // Only public methods, including inherited ones, are scanned. Bukkit also takes the
        // class's own non-public methods and makes them accessible, so a non-public @EventHandler
        // method is ignored here but runs on a real server.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                server.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method "
                        + method + " on " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = params[0].asSubclass(Event.class);
            EventExecutor executor = (l, event) -> {
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            };
            handlers.add(new Handler(eventClass, annotation.priority(), annotation.ignoreCancelled(),
                    listener, executor, plugin));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin) {
        if (event == null || listener == null || priority == null || executor == null || plugin == null) {
            throw new IllegalArgumentException("Arguments cannot be null");
        }
        handlers.add(new Handler(event, priority, false, listener, executor, plugin));
    }

    @Override
    public void callEvent(Event event) throws IllegalStateException {
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) {
            if (h.eventClass == event.getClass()) {
                matching.add(h);
            }
        }
        matching.sort(Comparator.comparingInt(h -> h.priority.ordinal()));
        for (Handler h : matching) {
            if (!h.plugin.isEnabled()) {
                continue;
            }
            if (h.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                h.executor.execute(h.listener, event);
            } catch (EventException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + h.plugin.getName(), cause);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + h.plugin.getName(), t);
            }
        }
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        if (plugin instanceof JavaPlugin) {
            ((JavaPlugin) plugin).setEnabled(true);
        } else if (plugin instanceof StandinPlugin) {
            ((StandinPlugin) plugin).setEnabled(true);
        }
        if (plugin.isEnabled()) {
            callEvent(new PluginEnableEvent(plugin));
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        // No PluginDisableEvent is fired in this stub, while Bukkit calls it before the plug-in is
        // disabled.
        try {
            if (plugin instanceof JavaPlugin) {
                ((JavaPlugin) plugin).setEnabled(false);
            } else if (plugin instanceof StandinPlugin) {
                ((StandinPlugin) plugin).setEnabled(false);
            }
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
    }
}
