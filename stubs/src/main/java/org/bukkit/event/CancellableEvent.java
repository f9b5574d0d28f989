// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.event;

/** The stand-in's own base for events that can be cancelled. */
public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
