// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.entity;

import dev.kirby.standin.world.StandinWorld;
import org.bukkit.Location;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EntityType;

/** An end crystal: it floats where it was put; an arrow that hits it breaks it. */
public class StandinEnderCrystal extends StandinEntity implements EnderCrystal {
    public StandinEnderCrystal(StandinWorld world, Location location) {
        super(world, location, EntityType.END_CRYSTAL);
        setGravity(false);
    }
}
