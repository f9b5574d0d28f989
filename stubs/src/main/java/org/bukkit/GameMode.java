// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
