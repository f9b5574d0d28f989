// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender, PersistentDataHolder {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    Vector getVelocity();
    void setVelocity(Vector velocity);
    void setRotation(float yaw, float pitch);
    float getYaw();
    float getPitch();
    boolean isOnGround();
    boolean isInLava();
    boolean isValid();
    boolean isDead();
    void remove();
    List<Entity> getNearbyEntities(double x, double y, double z);
    Component customName();
    void customName(Component name);
    void setCustomNameVisible(boolean visible);
    boolean isCustomNameVisible();
    void setInvulnerable(boolean invulnerable);
    boolean isInvulnerable();
    void setSilent(boolean silent);
    boolean isSilent();
    void setPersistent(boolean persistent);
    boolean isPersistent();
    void setGravity(boolean gravity);
    boolean hasGravity();
    int getFireTicks();
    void setFireTicks(int ticks);
    void setVisualFire(boolean fire);
    boolean isVisualFire();
    Pose getPose();
    boolean isSneaking();
    void setSneaking(boolean sneaking);
}
