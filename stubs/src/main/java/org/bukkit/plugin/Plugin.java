// Stand-in for the Paper API: a loaded plug-in.
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {
    String getName();
    File getDataFolder();
    boolean isEnabled();
}
