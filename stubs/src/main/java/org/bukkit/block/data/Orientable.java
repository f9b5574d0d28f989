// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.block.data;

import org.bukkit.Axis;

public interface Orientable extends BlockData {
    Axis getAxis();
    void setAxis(Axis axis);
}
