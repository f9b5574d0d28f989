// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    boolean isCancelled();
    void cancel();
}
