// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) { super(message); }
}
