// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.block;

import java.util.Locale;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

public enum Biome implements Keyed {
    PLAINS, NETHER_WASTES, THE_END;

    @Override public Key key() { return Key.key(Key.MINECRAFT_NAMESPACE, name().toLowerCase(Locale.ROOT)); }
}
