// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface LeatherArmorMeta extends ItemMeta {
    Color getColor();
    void setColor(Color color);
}
