// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent {
    private final DamageSource source;
    private final List<ItemStack> drops;
    private int droppedExp;

    public EntityDeathEvent(LivingEntity entity, DamageSource source, List<ItemStack> drops, int droppedExp) {
        super(entity); this.source = source; this.drops = drops; this.droppedExp = droppedExp;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public DamageSource getDamageSource() { return source; }
    public List<ItemStack> getDrops() { return drops; }
    /**
     * Unlike Bukkit, dropped experience can be set but not read back.
     */
    public void setDroppedExp(int exp) { droppedExp = exp; }
}
