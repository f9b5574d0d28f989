// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    enum Half { TOP, BOTTOM }

    Half getHalf();
    void setHalf(Half half);
}
