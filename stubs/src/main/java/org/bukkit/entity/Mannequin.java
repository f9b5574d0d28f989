// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.entity;

import com.destroystokyo.paper.SkinParts;
import io.papermc.paper.datacomponent.item.ResolvableProfile;
import java.util.Set;
import net.kyori.adventure.text.Component;

public interface Mannequin extends LivingEntity {
    static Set<Pose> validPoses() { return Set.of(Pose.STANDING, Pose.SNEAKING, Pose.SWIMMING); }

    Component getDescription();
    void setDescription(Component description);
    boolean isImmovable();
    void setImmovable(boolean immovable);
    ResolvableProfile getProfile();
    void setProfile(ResolvableProfile profile);
    void setSkinParts(SkinParts parts);
    void setPose(Pose pose);
}
