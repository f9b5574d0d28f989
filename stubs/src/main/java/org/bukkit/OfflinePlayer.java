// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
}
