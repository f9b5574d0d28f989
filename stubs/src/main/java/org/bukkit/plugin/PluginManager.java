// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
    /** The stand-in's own, behind HandlerList.unregisterAll. */
    void unregisterEvents(Listener listener);
}
