// Stand-in for the Paper API: a section of a YAML configuration, addressed by dotted paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    /** A scalar as text; a section, a list or nothing gives def. */
    String getString(String path, String def);
    String getString(String path);
    boolean getBoolean(String path, boolean def);
    int getInt(String path, int def);
    double getDouble(String path, double def);
    /** The scalar items of a list; empty when there is no list. */
    List<String> getStringList(String path);
    ConfigurationSection getConfigurationSection(String path);
    boolean isConfigurationSection(String path);
}
