// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.entity;

import com.destroystokyo.paper.SkinParts;
import dev.kirby.standin.world.StandinWorld;
import io.papermc.paper.datacomponent.item.ResolvableProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Pose;

/** A mannequin: a player-shaped living entity without AI; description, immovable flag, profile, skin parts, pose stored. */
public class StandinMannequin extends StandinLiving implements Mannequin {
    private Component description;
    private boolean immovable;
    private ResolvableProfile profile;
    private SkinParts skinParts = SkinParts.allParts();
    private Pose pose = Pose.STANDING;

    public StandinMannequin(StandinWorld world, Location location) { super(world, location, EntityType.MANNEQUIN); }

    @Override public Component getDescription() { return description; }
    @Override public void setDescription(Component value) { description = value; }
    @Override public boolean isImmovable() { return immovable; }
    @Override public void setImmovable(boolean value) { immovable = value; }
    @Override public ResolvableProfile getProfile() { return profile; }
    @Override public void setProfile(ResolvableProfile value) { profile = value; }
    public SkinParts getSkinParts() { return skinParts; }
    @Override public void setSkinParts(SkinParts parts) { skinParts = parts; }
    @Override public void setPose(Pose value) { pose = value; }
    @Override public Pose getPose() { return dead ? Pose.DYING : pose; }
}
