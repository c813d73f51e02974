// Stand-in for the Bukkit server API (org.bukkit.configuration.MemoryConfiguration): not the real server, see README.
package org.bukkit.configuration;

import java.util.Map;

/** A root configuration held in memory. */
public class MemoryConfiguration extends MemorySection implements Configuration {

    protected Configuration defaults;

    /** An empty configuration without defaults. */
    public MemoryConfiguration() {
    }

    /** An empty configuration with the given defaults. */
    public MemoryConfiguration(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (path == null) {
            throw new IllegalArgumentException("Path may not be null");
        }
        if (defaults == null) {
            defaults = new MemoryConfiguration();
        }
        defaults.set(path, value);
    }

    @Override
    public void addDefaults(Map<String, Object> defaults) {
        if (defaults == null) {
            throw new IllegalArgumentException("Defaults may not be null");
        }
        for (Map.Entry<String, Object> e : defaults.entrySet()) {
            addDefault(e.getKey(), e.getValue());
        }
    }

    @Override
    public void addDefaults(Configuration defaults) {
        if (defaults == null) {
            throw new IllegalArgumentException("Defaults may not be null");
        }
        for (String key : defaults.getKeys(true)) {
            if (!defaults.isConfigurationSection(key)) {
                addDefault(key, defaults.get(key));
            }
        }
    }

    @Override
    public void setDefaults(Configuration defaults) {
        if (defaults == null) {
            throw new IllegalArgumentException("Defaults may not be null");
        }
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public ConfigurationSection getParent() {
        return null;
    }
}
