// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit;

public interface WorldBorder {
    void setCenter(Location location);
    Location getCenter();
    void setSize(double size);
    double getSize();
}
