// Stand-in for the Bukkit server API (org.bukkit.configuration.ConfigurationSection): not the real server, see README.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of a configuration: values by dotted path ("a.b.c"), nested sections, and
 * fall-back to the root's defaults.
 */
public interface ConfigurationSection {

    /** @return the keys of this section (with deep, the paths of all nested values too) */
    Set<String> getKeys(boolean deep);

    /** @return the values of this section by key (with deep, by relative path) */
    Map<String, Object> getValues(boolean deep);

    /** @return whether the path has a value (defaults included) */
    boolean contains(String path);

    /** @return whether the path has a value (defaults only when ignoreDefault is false) */
    boolean contains(String path, boolean ignoreDefault);

    /** @return the last path element of this section ("" for the root) */
    String getName();

    /** @return the root configuration */
    Configuration getRoot();

    /** @return the parent section, or null for the root */
    ConfigurationSection getParent();

    /** @return the value at the path, else the default, else null */
    Object get(String path);

    /** @return the value at the path, else def (defaults are not consulted) */
    Object get(String path, Object def);

    /** Sets the value at the path (null removes it), creating sections on the way. */
    void set(String path, Object value);

    /** Creates (replacing) an empty section at the path. */
    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    long getLong(String path);

    long getLong(String path, long def);

    List<?> getList(String path);

    List<?> getList(String path, List<?> def);

    boolean isList(String path);

    /** @return the list's strings (and primitives as strings); empty when absent */
    List<String> getStringList(String path);

    /** @return the list's integers (numbers and numeric strings converted); empty when absent */
    List<Integer> getIntegerList(String path);

    /** @return the list's maps; empty when absent */
    List<Map<?, ?>> getMapList(String path);

    /** @return the section at the path, or null */
    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);
}
