// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.entity;

public enum Pose { STANDING, SNEAKING, SWIMMING, DYING }
