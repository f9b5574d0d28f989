// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
