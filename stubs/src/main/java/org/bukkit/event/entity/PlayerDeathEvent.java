// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    /**
     * Dropped experience is fixed at 0, while Bukkit's constructors take it as an argument.
     */
    public PlayerDeathEvent(Player player, DamageSource source, List<ItemStack> drops) { super(player, source, drops, 0); }

    @Override public Player getEntity() { return (Player) entity; }
}
