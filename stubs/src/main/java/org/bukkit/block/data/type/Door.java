// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;

public interface Door extends Bisected, Directional, Openable {
    enum Hinge { LEFT, RIGHT }

    Hinge getHinge();
    void setHinge(Hinge hinge);
}
