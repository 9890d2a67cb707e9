// Stand-in for the Paper server's plug-in class loader: one per plug-in jar, with the server's
// classes (API, Adventure, libraries, other plug-ins' stand-ins) visible through its parent, and
// the classes of the other loaded plug-ins after its own, so one plug-in can call another's API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;

public final class PluginClassLoader extends URLClassLoader {
    private static final List<PluginClassLoader> LOADERS = new CopyOnWriteArrayList<>();
    final Server server;
    final PluginMeta meta;
    final File jar;
    final File dataFolder;

    public PluginClassLoader(File jar, ClassLoader parent, Server server, PluginMeta meta, File dataFolder) throws IOException {
        super(new URL[]{jar.toURI().toURL()}, parent);
        this.server = server;
        this.meta = meta;
        this.jar = jar;
        this.dataFolder = dataFolder;
        LOADERS.add(this);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return findOwnClass(name);
        } catch (ClassNotFoundException notOwn) {
            for (PluginClassLoader other : LOADERS) {
                if (other == this) continue;
                try {
                    return other.findOwnClass(name);
                } catch (ClassNotFoundException ignored) {
                }
            }
            throw notOwn;
        }
    }

    private Class<?> findOwnClass(String name) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : super.findClass(name);
        }
    }

    public JavaPlugin createPlugin(String mainClass) throws ReflectiveOperationException {
        return Class.forName(mainClass, true, this).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }
}
