// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.event;

import org.bukkit.Bukkit;

public class HandlerList {
    public static void unregisterAll(Listener listener) { Bukkit.getPluginManager().unregisterEvents(listener); }
}
