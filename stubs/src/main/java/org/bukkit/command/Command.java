// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.command;

public class Command {
    /**
     * Concrete with only a name here, while Bukkit's Command is abstract and requires execute.
     */
    private final String name;

    public Command(String name) { this.name = name; }

    public String getName() { return name; }
}
