// Part of the stand-in for the Paper server API (paper-api is not served here).
package com.destroystokyo.paper.entity;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.Mob;

public interface Pathfinder {
    Mob getEntity();
    PathResult findPath(Location location);
    PathResult findPath(Location location, int maxNodes);
    boolean moveTo(Location location);
    boolean moveTo(Location location, double speed);
    boolean moveTo(PathResult path);
    boolean moveTo(PathResult path, double speed);
    boolean hasPath();
    PathResult getCurrentPath();
    void stopPathfinding();
    /**
     * Paper also declares the getters canOpenDoors, canPassDoors and canFloat; this stub has only
     * the setters.
     */
    void setCanOpenDoors(boolean canOpenDoors);
    void setCanPassDoors(boolean canPassDoors);
    void setCanFloat(boolean canFloat);

    interface PathResult {
        List<Location> getPoints();
        Location getFinalPoint();
        boolean canReachFinalPoint();
    }
}
