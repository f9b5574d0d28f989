// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.entity;

import dev.kirby.standin.world.StandinWorld;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Zombie;

/** A zombie: a hostile mob; adult and burn-in-day flags stored. */
public class StandinZombie extends StandinMonster implements Zombie {
    private boolean adult = true, burnInDay = true;

    public StandinZombie(StandinWorld world, Location location) { super(world, location, EntityType.ZOMBIE); }

    @Override public boolean isAdult() { return adult; }
    @Override public void setAdult() { adult = true; }
    @Override public void setShouldBurnInDay(boolean burn) { burnInDay = burn; }
    public boolean shouldBurnInDay() { return burnInDay; }
}
