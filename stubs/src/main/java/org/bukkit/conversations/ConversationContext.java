// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.conversations;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.plugin.Plugin;

public class ConversationContext {
    private final Plugin plugin;
    private final Conversable forWhom;
    private final Map<Object, Object> data = new HashMap<>();

    public ConversationContext(Plugin plugin, Conversable forWhom) { this.plugin = plugin; this.forWhom = forWhom; }

    public Conversable getForWhom() { return forWhom; }
}
