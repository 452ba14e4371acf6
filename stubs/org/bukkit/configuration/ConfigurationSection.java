package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Bukkit's ConfigurationSection: a node of a YAML tree whose values are reached by
 * dotted paths. Keys keep the order of the file.
 */
public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** The keys of this section, in order; ThunderCity never asks for the nested (deep) ones. */
    public Set<String> getKeys(boolean deep) {
        // deep is ignored here; Bukkit also lists nested paths when it is true.
        return new LinkedHashSet<>(values.keySet());
    }

    public String getString(String path) {
        return getString(path, null);
    }

    /** The value as text, or def when there is no value or it is a section. */
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    /** Each list element as text; an empty list when the path holds no list. */
    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /**
     * Sets the value at the dotted path, making the sections on the way. A null value removes the
     * path and a Map value becomes a section.
     */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            ConfigurationSection child;
            if (values.get(key) instanceof ConfigurationSection existing) {
                child = existing;
            } else {
                if (value == null) return;
                child = new ConfigurationSection();
                values.put(key, child);
            }
            child.set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection child = new ConfigurationSection();
            child.putAll(map);
            values.put(path, child);
        } else {
            values.put(path, value);
        }
    }

    /** The value at the dotted path, or null. */
    protected Object get(String path) {
        ConfigurationSection section = this;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.values.get(keys[i]) instanceof ConfigurationSection child)) return null;
            section = child;
        }
        return section.values.get(keys[keys.length - 1]);
    }

    /** Copies a map read from YAML or given to set, turning nested maps into sections. */
    protected void putAll(Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> nested) {
                ConfigurationSection child = new ConfigurationSection();
                child.putAll(nested);
                value = child;
            }
            values.put(String.valueOf(entry.getKey()), value);
        }
    }

    /** The tree as plain nested maps, as YAML writes it. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) ->
                map.put(key, value instanceof ConfigurationSection child ? child.toMap() : value));
        return map;
    }
}
