// Stand-in for the Paper API: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final PluginClassLoader loader;
    private final Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    protected JavaPlugin() {
        if (!(getClass().getClassLoader() instanceof PluginClassLoader pluginLoader)) {
            throw new IllegalStateException("JavaPlugin requires " + PluginClassLoader.class.getName());
        }
        this.loader = pluginLoader;
        this.logger = Logger.getLogger(loader.meta.getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override public boolean isEnabled() { return enabled; }
    @Override public String getName() { return loader.meta.getName(); }
    @Override public File getDataFolder() { return loader.dataFolder; }
    public PluginMeta getPluginMeta() { return loader.meta; }
    public Server getServer() { return loader.server; }
    public Logger getLogger() { return logger; }

    /** Only this plug-in's own commands. */
    public PluginCommand getCommand(String name) {
        // Only the plain name is tried here; Bukkit also tries the plug-in-prefixed form.
        PluginCommand command = loader.server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Sets no defaults from the jar's config.yml, unlike Bukkit, which does.
        config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
    }

    public void saveDefaultConfig() {
        if (!new File(getDataFolder(), "config.yml").exists()) saveResource("config.yml", false);
    }

    /** A file inside this plug-in's jar, or null. */
    public InputStream getResource(String filename) {
        try {
            URL url = loader.findResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a file of the jar into the data folder; an existing one stays unless replace. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        String path = resourcePath.replace('\\', '/');
        File target = new File(getDataFolder(), path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + loader.jar);
            }
            if (target.exists() && !replace) {
                logger.warning("Could not save " + target.getName() + " to " + target + " because " + target.getName() + " already exists.");
                return;
            }
            Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + target.getName() + " to " + target + ": " + e.getMessage());
        }
    }
}
