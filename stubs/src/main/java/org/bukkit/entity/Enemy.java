// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.entity;

public interface Enemy extends LivingEntity {
}
