// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.entity;

import dev.kirby.standin.world.StandinWorld;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Monster;

/** A hostile mob of any type (blaze, creeper, skeleton...): a plain mob that goes for players. */
public class StandinMonster extends StandinMob implements Monster {
    public StandinMonster(StandinWorld world, Location location, EntityType type) { super(world, location, type); }
}
