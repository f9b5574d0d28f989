// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public abstract class PlayerEvent extends CancellableEvent {
    protected final Player player;

    protected PlayerEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
