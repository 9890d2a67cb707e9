// Stand-in for the Paper API: a configuration section held in memory, keys in file order.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (String child : section.getKeys(true)) keys.add(entry.getKey() + "." + child);
            }
        }
        return keys;
    }

    @Override
    public Object get(String path) {
        // Falls back to null here; Bukkit uses the root's defaults section for the path.
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        // An empty path looks up a key "" here; Bukkit returns the section itself.
        int dot = path.indexOf('.');
        if (dot < 0) return map.containsKey(path) ? map.get(path) : def;
        return map.get(path.substring(0, dot)) instanceof ConfigurationSection child
                ? child.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        if (!(map.get(head) instanceof ConfigurationSection)) {
            if (value == null) return;
            map.put(head, createSection());
        }
        ((ConfigurationSection) map.get(head)).set(path.substring(dot + 1), value);
    }

    /** The kind of section that set makes for a missing path part. */
    protected MemorySection createSection() {
        return new MemorySection();
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return isScalar(value) ? value.toString() : def;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number value ? value.intValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number value ? value.doubleValue() : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (isScalar(item)) result.add(item.toString());
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    private static boolean isScalar(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character;
    }
}
