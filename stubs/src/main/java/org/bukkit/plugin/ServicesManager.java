// Stand-in for the Bukkit server API (org.bukkit.plugin.ServicesManager): not the real server, see README.
package org.bukkit.plugin;

/** Registry of services that plug-ins provide to each other. */
public interface ServicesManager {

    /** Registers a provider of a service. */
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** @return the highest-priority provider of the service, or null */
    <T> T load(Class<T> service);
}
