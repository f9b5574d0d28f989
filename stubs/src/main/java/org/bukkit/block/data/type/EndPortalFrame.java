// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface EndPortalFrame extends Directional {
    boolean hasEye();
    void setEye(boolean eye);
}
