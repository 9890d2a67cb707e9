// Stand-in for the Paper API.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers each public method of the listener marked with EventHandler. */
    void registerEvents(Listener listener, Plugin plugin);
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin);
    Plugin getPlugin(String name);
    boolean isPluginEnabled(String name);
    void callEvent(Event event);
}
