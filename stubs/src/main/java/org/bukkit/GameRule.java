// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory");
    public static final GameRule<Boolean> DO_IMMEDIATE_RESPAWN = new GameRule<>("doImmediateRespawn");

    private final String name;

    private GameRule(String name) { this.name = name; }

    public String getName() { return name; }
}
