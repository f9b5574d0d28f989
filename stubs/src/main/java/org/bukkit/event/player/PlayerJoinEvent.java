// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Carries no join message, unlike Paper, whose event has one listeners can change.
 */
public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) { super(player); }
}
