// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.SoundGroup;

public interface BlockData extends Cloneable {
    Material getMaterial();
    SoundGroup getSoundGroup();
    BlockData clone();
}
