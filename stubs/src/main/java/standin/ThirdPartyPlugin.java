// Part of the stand-in Paper server: one of the other plug-ins chosen with --with, shown as installed
// and enabled, with its data folder plugins/<Name>/. Its classes are the stand-ins in this jar.
package standin;

import java.io.File;
import java.util.List;

import org.bukkit.plugin.Plugin;

record ThirdPartyPlugin(String getName, File getDataFolder) implements Plugin {
    static final List<String> KNOWN = List.of("PlaceholderAPI", "MythicMobs", "ItemsAdder", "Nexo", "CraftEngine");

    @Override
    public boolean isEnabled() {
        return true;
    }
}
