// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.entity;

import dev.kirby.standin.world.StandinWorld;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

/** A cow, sheep, pig, chicken, rabbit or goat: adult flag, love mode ticks, its meat dropped on death. */
public class StandinAnimal extends StandinMob implements Animals {
    private boolean adult = true;
    private int loveModeTicks;

    public StandinAnimal(StandinWorld world, Location location, EntityType type) { super(world, location, type); }

    @Override protected void act() {
        if (loveModeTicks > 0) loveModeTicks--;
        super.act();
    }

    @Override protected List<ItemStack> deathDrops() {
        Material meat = switch (type) {
            case COW -> Material.BEEF;
            case SHEEP -> Material.MUTTON;
            case PIG -> Material.PORKCHOP;
            case CHICKEN -> Material.CHICKEN;
            case RABBIT -> Material.RABBIT;
            default -> null;
        };
        return meat == null || !adult ? List.of() : List.of(new ItemStack(meat, 1 + Math.floorMod(uuid.hashCode(), 3)));
    }

    @Override public boolean isAdult() { return adult; }
    @Override public void setAdult() { adult = true; }
    @Override public boolean isLoveMode() { return loveModeTicks > 0; }
    @Override public void setLoveModeTicks(int ticks) { loveModeTicks = Math.max(0, ticks); }
}
