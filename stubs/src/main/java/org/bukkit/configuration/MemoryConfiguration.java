// Stand-in for the Bukkit server API (org.bukkit.configuration.MemoryConfiguration): not the real server, see README.
package org.bukkit.configuration;

/** A root configuration held in memory. */
public class MemoryConfiguration extends MemorySection implements Configuration {

    protected Configuration defaults;

    /** An empty configuration without defaults. */
    public MemoryConfiguration() {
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
