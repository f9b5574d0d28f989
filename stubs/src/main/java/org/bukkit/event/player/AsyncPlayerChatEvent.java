// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Unlike Bukkit's, not cancellable and the message cannot be changed.
 */
public class AsyncPlayerChatEvent extends PlayerEvent {
    private String message;

    public AsyncPlayerChatEvent(Player player, String message) { super(player); this.message = message; }

    public String getMessage() { return message; }
}
