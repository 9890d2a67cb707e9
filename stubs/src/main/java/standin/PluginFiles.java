// Part of the stand-in Paper server: the plain data files of the other plug-ins' stand-ins (see README).
package standin;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class PluginFiles {
    private PluginFiles() {
    }

    /** plugins/<plugin>/<path>; null when the plug-in isn't installed. */
    public static File file(String plugin, String path) {
        Plugin installed = Bukkit.getPluginManager().getPlugin(plugin);
        return installed == null ? null : new File(installed.getDataFolder(), path);
    }

    /** The YAML file plugins/<plugin>/<path>; empty when it or the plug-in is missing. */
    public static YamlConfiguration read(String plugin, String path) {
        File file = file(plugin, path);
        return file == null ? new YamlConfiguration() : YamlConfiguration.loadConfiguration(file);
    }

    /** The item that "<id>: <vanilla material>" in plugins/<plugin>/<path> defines, or null. */
    public static ItemStack item(String plugin, String path, String id) {
        String material = read(plugin, path).getString(id);
        Material type = material == null ? null : Material.matchMaterial(material);
        return type == null ? null : new ItemStack(type);
    }
}
