// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
