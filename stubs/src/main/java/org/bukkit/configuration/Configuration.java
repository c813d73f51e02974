// Stand-in for the Bukkit server API (org.bukkit.configuration.Configuration): not the real server, see README.
package org.bukkit.configuration;

/** A root configuration section, with defaults. */
public interface Configuration extends ConfigurationSection {

    /** Replaces the defaults. */
    void setDefaults(Configuration defaults);

    /** @return the defaults, or null */
    Configuration getDefaults();
}
