// Stand-in for the Bukkit server API (org.bukkit.configuration.Configuration): not the real server, see README.
package org.bukkit.configuration;

import java.util.Map;

/** A root configuration section, with defaults. */
public interface Configuration extends ConfigurationSection {

    /** Sets a default value. */
    @Override
    void addDefault(String path, Object value);

    /** Sets several default values. */
    void addDefaults(Map<String, Object> defaults);

    /** Sets the default values of another configuration. */
    void addDefaults(Configuration defaults);

    /** Replaces the defaults. */
    void setDefaults(Configuration defaults);

    /** @return the defaults, or null */
    Configuration getDefaults();
}
