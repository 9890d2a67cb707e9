// Stand-in for the Paper API: the server as the plug-in sees it.
package org.bukkit;

import java.util.Collection;
import java.util.logging.Logger;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Collection<? extends Player> getOnlinePlayers();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    ConsoleCommandSender getConsoleSender();
    Logger getLogger();
    /** Exact name first (any case), else the one online player whose name starts with it. */
    Player getPlayer(String name);
    /** A plug-in command by name or alias, in any case; null when none is declared. */
    PluginCommand getPluginCommand(String name);
}
