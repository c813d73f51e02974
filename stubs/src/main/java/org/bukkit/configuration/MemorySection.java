// Stand-in for the Bukkit server API (org.bukkit.configuration.MemorySection): not the real server, see README.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A configuration section held in memory. */
public class MemorySection implements ConfigurationSection {

    /**
     * The separator is always '.' in this stub, unlike Bukkit, where the root configuration's
     * options choose the path separator used by get, set, createSection and createPath.
     */
    private static final char SEPARATOR = '.';

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;

    /** The root section; only a Configuration may call this. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.path = "";
        this.parent = null;
        this.root = (Configuration) this;
    }

    /** A child section of parent named path. */
    protected MemorySection(ConfigurationSection parent, String path) {
        if (parent == null || path == null) {
            throw new IllegalArgumentException("Parent and path cannot be null");
        }
        this.path = path;
        this.parent = parent;
        this.root = parent.getRoot();
        if (root == null) {
            throw new IllegalArgumentException("Path cannot be orphaned");
        }
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Only the section's own keys are gathered here; in Bukkit, getKeys also adds the keys of
        // the default section when the root's options have copyDefaults on, and this stub has no
        // such options.
        Set<String> result = new LinkedHashSet<>();
        collectKeys(result, this, deep);
        return result;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        // Values from the defaults are never merged in here, unlike Bukkit, which adds the default
        // section's values when the root's options have copyDefaults on.
        Map<String, Object> result = new LinkedHashMap<>();
        collectValues(result, this, deep);
        return result;
    }

    private void collectKeys(Set<String> out, ConfigurationSection section, boolean deep) {
        if (section instanceof MemorySection) {
            for (Map.Entry<String, Object> e : ((MemorySection) section).map.entrySet()) {
                out.add(createPath(section, e.getKey(), this));
                if (deep && e.getValue() instanceof ConfigurationSection) {
                    collectKeys(out, (ConfigurationSection) e.getValue(), true);
                }
            }
        } else {
            for (String key : section.getKeys(deep)) {
                out.add(createPath(section, key, this));
            }
        }
    }

    private void collectValues(Map<String, Object> out, ConfigurationSection section, boolean deep) {
        if (section instanceof MemorySection) {
            for (Map.Entry<String, Object> e : ((MemorySection) section).map.entrySet()) {
                out.put(createPath(section, e.getKey(), this), e.getValue());
                if (deep && e.getValue() instanceof ConfigurationSection) {
                    collectValues(out, (ConfigurationSection) e.getValue(), true);
                }
            }
        } else {
            for (Map.Entry<String, Object> e : section.getValues(deep).entrySet()) {
                out.put(createPath(section, e.getKey(), this), e.getValue());
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        if (path.isEmpty()) {
            return this;
        }
        ConfigurationSection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf(SEPARATOR, start)) != -1) {
            String node = path.substring(start, dot);
            Object child = section == this ? map.get(node) : section.get(node, null);
            if (!(child instanceof ConfigurationSection)) {
                return def;
            }
            section = (ConfigurationSection) child;
            start = dot + 1;
        }
        String key = path.substring(start);
        if (section == this) {
            Object result = map.get(key);
            return result == null ? def : result;
        }
        return section.get(key, def);
    }

    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set to an empty path");
        }
        ConfigurationSection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf(SEPARATOR, start)) != -1) {
            String node = path.substring(start, dot);
            ConfigurationSection sub = section.getConfigurationSection(node);
            if (sub == null) {
                if (value == null) {
                    return;
                }
                sub = section.createSection(node);
            }
            section = sub;
            start = dot + 1;
        }
        String key = path.substring(start);
        if (section == this) {
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        } else {
            section.set(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Cannot create section at empty path");
        }
        ConfigurationSection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf(SEPARATOR, start)) != -1) {
            String node = path.substring(start, dot);
            ConfigurationSection sub = section.getConfigurationSection(node);
            section = sub == null ? section.createSection(node) : sub;
            start = dot + 1;
        }
        String key = path.substring(start);
        if (section == this) {
            MemorySection result = new MemorySection(this, key);
            map.put(key, result);
            return result;
        }
        return section.createSection(key);
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override
    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean ? (Boolean) def : false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object val = get(path, def);
        return val instanceof Boolean ? (Boolean) val : def;
    }

    @Override
    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number ? ((Number) def).doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        Object def = getDefault(path);
        return getLong(path, def instanceof Number ? ((Number) def).longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List ? (List<?>) def : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        Object val = get(path, def);
        return val instanceof List ? (List<?>) val : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean
                        || o instanceof Character) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Number) {
                    result.add(((Number) o).intValue());
                } else if (o instanceof String) {
                    try {
                        // Strings are trimmed before parsing in this stub, so " 5" gives 5; Bukkit
                        // parses the string as it stands, so such an entry is skipped there.
                        result.add(Integer.valueOf(((String) o).trim()));
                    } catch (NumberFormatException ignored) {
                        // not a number: skipped, like the real API
                    }
                } else if (o instanceof Character) {
                    result.add((int) (Character) o);
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Map) {
                    result.add((Map<?, ?>) o);
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) {
            return val instanceof ConfigurationSection ? (ConfigurationSection) val : null;
        }
        val = get(path, getDefault(path));
        return val instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** @return the root's default value for the path relative to this section, or null */
    protected Object getDefault(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    /** @return the full path of key inside section (from the root) */
    public static String createPath(ConfigurationSection section, String key) {
        // A null section gives just the key here, for example createPath(null, "a") returns "a";
        // Bukkit throws an IllegalArgumentException for a null section instead.
        return createPath(section, key, section == null ? null : section.getRoot());
    }

    /** @return the path of key inside section, relative to relativeTo */
    public static String createPath(ConfigurationSection section, String key,
            ConfigurationSection relativeTo) {
        StringBuilder builder = new StringBuilder();
        for (ConfigurationSection s = section; s != null && s != relativeTo; s = s.getParent()) {
            if (builder.length() > 0) {
                builder.insert(0, SEPARATOR);
            }
            builder.insert(0, s.getName());
        }
        if (key != null && !key.isEmpty()) {
            if (builder.length() > 0) {
                builder.append(SEPARATOR);
            }
            builder.append(key);
        }
        return builder.toString();
    }
}
