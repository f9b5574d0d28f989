// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.entity;

public interface Zombie extends Monster, Ageable {
    void setShouldBurnInDay(boolean burn);
}
