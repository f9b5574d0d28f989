// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.attribute;

public interface AttributeInstance {
    Attribute getAttribute();
    double getBaseValue();
    void setBaseValue(double value);
    double getValue();
}
