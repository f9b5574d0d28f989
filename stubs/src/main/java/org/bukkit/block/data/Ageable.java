// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.block.data;

public interface Ageable extends BlockData {
    int getAge();
    void setAge(int age);
    int getMaximumAge();
}
