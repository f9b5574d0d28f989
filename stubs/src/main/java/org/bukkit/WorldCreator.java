// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private boolean generateStructures = true;

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }
    public World.Environment environment() { return environment; }
    public WorldCreator environment(World.Environment value) { environment = value; return this; }
    public WorldCreator generateStructures(boolean value) { generateStructures = value; return this; }
    public boolean generateStructures() { return generateStructures; }
    public World createWorld() { return Bukkit.createWorld(this); }
}
