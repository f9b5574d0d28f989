// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit;

public final class StructureType {
    public static final StructureType STRONGHOLD = new StructureType("stronghold");
    public static final StructureType NETHER_FORTRESS = new StructureType("fortress");

    private final String name;

    private StructureType(String name) { this.name = name; }

    public String getName() { return name; }
}
