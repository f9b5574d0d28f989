// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.entity;

import java.util.Locale;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

public enum EntityType implements Keyed {
    PLAYER, ZOMBIE, MANNEQUIN, COW, SHEEP, PIG, CHICKEN, RABBIT, GOAT, BLAZE, CREEPER, SKELETON, STRAY, BOGGED, PILLAGER,
    WITCH, BREEZE, ENDER_DRAGON, END_CRYSTAL,
    ITEM, ARROW, EYE_OF_ENDER;

    @Override public Key key() { return Key.key(Key.MINECRAFT_NAMESPACE, name().toLowerCase(Locale.ROOT)); }
}
