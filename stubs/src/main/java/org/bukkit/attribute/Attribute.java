// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20), ARMOR(0), ARMOR_TOUGHNESS(0), ATTACK_DAMAGE(2), FOLLOW_RANGE(32), MOVEMENT_SPEED(0.25);

    private final double defaultValue;

    Attribute(double defaultValue) { this.defaultValue = defaultValue; }

    public double defaultValue() { return defaultValue; }
}
