// Stand-in for the Paper API: every registered handler, by plug-in, event type and priority.
package org.bukkit.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

public final class HandlerList {
    public record Registration(Class<? extends Event> type, Listener listener, EventPriority priority,
                               EventExecutor executor, Plugin plugin) {
    }

    private static final List<Registration> REGISTRATIONS = new CopyOnWriteArrayList<>();

    private HandlerList() {
    }

    public static void register(Registration registration) {
        REGISTRATIONS.add(registration);
    }

    /** The handlers that take this event, lowest priority first. */
    public static List<Registration> handlersFor(Event event) {
        return REGISTRATIONS.stream()
                .filter(registration -> registration.type().isInstance(event))
                .sorted(Comparator.comparing(Registration::priority))
                .toList();
    }

    public static void unregisterAll(Plugin plugin) {
        REGISTRATIONS.removeIf(registration -> registration.plugin() == plugin);
    }
}
