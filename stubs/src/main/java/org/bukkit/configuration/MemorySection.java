// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section held in memory. Getters without a default fall back to the root's defaults (the plug-in's
 * bundled config.yml); getters given a default return that default when the path is missing.
 */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;

    /** For the root (a MemoryConfiguration). */
    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    private MemorySection(MemorySection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    /** Copies a YAML tree in: nested maps become sections, everything else (lists of maps too) stays as loaded. */
    void fill(Map<?, ?> values) {
        if (values == null) {
            return;
        }
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            Object value = e.getValue();
            if (value instanceof Map<?, ?> m) {
                MemorySection child = new MemorySection(root, fullPath.isEmpty() ? key : fullPath + "." + key);
                child.fill(m);
                map.put(key, child);
            } else {
                map.put(key, value);
            }
        }
    }

    private Object own(String path) {
        if (path.isEmpty()) {
            return this;
        }
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection next)) {
                return null;
            }
            section = next;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    private Object fallback(String path) {
        if (root instanceof MemoryConfiguration config && config.defaultsRoot() != null) {
            return ((MemorySection) config.defaultsRoot()).own(fullPath.isEmpty() ? path : fullPath + "." + path);
        }
        return null;
    }

    private Object get(String path) {
        Object value = own(path);
        return value != null ? value : fallback(path);
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    @Override
    public String getString(String path, String def) {
        Object value = own(path);
        return value != null ? value.toString() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean b && b;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean b ? b : def;
    }

    @Override
    public int getInt(String path, int def) {
        return own(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return own(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return own(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    result.add(m);
                }
            }
        }
        return result;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = own(path);
        if (value == null) {
            value = fallback(path);
        }
        // A section found only in the defaults is returned itself here, so reads through it never
        // see this configuration. Bukkit's MemorySection instead creates an empty section at that
        // path in this configuration, whose getters then fall back to the defaults, and returns
        // that.
        return value instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys("", deep, keys);
        return keys;
    }

    private void collectKeys(String prefix, boolean deep, Set<String> out) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String key = prefix + e.getKey();
            out.add(key);
            if (deep && e.getValue() instanceof MemorySection child) {
                child.collectKeys(key + ".", true, out);
            }
        }
    }
}
