// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.entity;

public interface Animals extends Ageable {
    boolean isLoveMode();
    void setLoveModeTicks(int ticks);
}
