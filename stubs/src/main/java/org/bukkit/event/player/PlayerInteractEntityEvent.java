// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Unlike Bukkit's, not cancellable and reports no hand.
 */
public class PlayerInteractEntityEvent extends PlayerEvent {
    private final Entity clicked;

    public PlayerInteractEntityEvent(Player player, Entity clicked) { super(player); this.clicked = clicked; }

    public Entity getRightClicked() { return clicked; }
}
