// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Event handlers found on listeners by @EventHandler, run by priority. */
final class StandinPluginManager implements PluginManager {
    private record Handler(Listener listener, Plugin plugin, Method method, EventHandler info, Class<?> type) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new org.bukkit.plugin.IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        // Only public methods, inherited ones included, are scanned here, and handlers with a
        // wrong signature are skipped silently; Bukkit also scans the listener class's own
        // non-public methods and logs an error for a bad signature.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1) continue;
            Class<?> type = method.getParameterTypes()[0];
            if (!Event.class.isAssignableFrom(type)) continue;
            method.setAccessible(true);
            handlers.add(new Handler(listener, plugin, method, info, type));
        }
    }

    @Override public void callEvent(Event event) {
        List<Handler> matching = handlers.stream().filter(h -> h.type.isAssignableFrom(event.getClass()))
                .sorted(Comparator.comparing((Handler h) -> h.info.priority())).toList();
        for (Handler handler : matching) {
            if (handler.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try { handler.method.invoke(handler.listener, event); }
            catch (InvocationTargetException | IllegalAccessException error) {
                Throwable cause = error instanceof InvocationTargetException ite ? ite.getCause() : error;
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + handler.plugin.getName(), cause);
            }
        }
    }

    @Override public void unregisterEvents(Listener listener) { handlers.removeIf(h -> h.listener == listener); }

    void unregisterPlugin(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }
}
