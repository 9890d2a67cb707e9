// Part of the stand-in Paper server: plug-ins by name, and events handed to their handlers.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class StandInPluginManager implements PluginManager {
    final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Logger logger;

    StandInPluginManager(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned, and ignoreCancelled is
        // never read; Bukkit also takes inherited public handlers, skips cancelled events for
        // ignoreCancelled handlers, and refuses to register a disabled plug-in.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, handler.priority(), (target, event) -> {
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            }, plugin);
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        HandlerList.register(new HandlerList.Registration(event, listener, priority, executor, plugin));
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void callEvent(Event event) {
        for (HandlerList.Registration registration : HandlerList.handlersFor(event)) {
            if (!registration.plugin().isEnabled()) continue;
            try {
                registration.executor().execute(registration.listener(), event);
            } catch (Throwable e) {
                Throwable cause = e instanceof EventException && e.getCause() != null ? e.getCause() : e;
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.plugin().getName(), cause);
            }
        }
    }
}
