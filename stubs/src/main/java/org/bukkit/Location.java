// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location implements Cloneable {
    private World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0, 0); }
    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public void setWorld(World world) { this.world = world; }
    public boolean isWorldLoaded() { return world != null && Bukkit.getWorld(world.getName()) == world; }
    public Block getBlock() { return world.getBlockAt(this); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setX(double x) { this.x = x; }
    public void setY(double y) { this.y = y; }
    public void setZ(double z) { this.z = z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public void setYaw(float yaw) { this.yaw = yaw; }
    public void setPitch(float pitch) { this.pitch = pitch; }

    public Vector getDirection() {
        double rotX = Math.toRadians(yaw), rotY = Math.toRadians(pitch), xz = Math.cos(rotY);
        return new Vector(-xz * Math.sin(rotX), -Math.sin(rotY), xz * Math.cos(rotX));
    }

    public Location setDirection(Vector vector) {
        double horizontal = Math.sqrt(vector.getX() * vector.getX() + vector.getZ() * vector.getZ());
        if (horizontal == 0) { pitch = vector.getY() > 0 ? -90 : 90; return this; }
        yaw = (float) Math.toDegrees((Math.atan2(-vector.getX(), vector.getZ()) + Math.PI * 2) % (Math.PI * 2));
        pitch = (float) Math.toDegrees(Math.atan(-vector.getY() / horizontal));
        return this;
    }

    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }
    public Location add(Vector vector) { return add(vector.getX(), vector.getY(), vector.getZ()); }
    /**
     * This adds the other location's coordinates whatever its world, and subtract(Location) below
     * does the same. Bukkit throws IllegalArgumentException for a null location or one in a
     * different world.
     */
    public Location add(Location other) { return add(other.x, other.y, other.z); }
    public Location subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }
    public Location subtract(Vector vector) { return add(-vector.getX(), -vector.getY(), -vector.getZ()); }
    public Location subtract(Location other) { return add(-other.x, -other.y, -other.z); }
    public Location multiply(double factor) { x *= factor; y *= factor; z *= factor; return this; }
    public double length() { return Math.sqrt(x * x + y * y + z * z); }
    public double lengthSquared() { return x * x + y * y + z * z; }

    public double distanceSquared(Location other) {
        if (other == null || other.world != world) throw new IllegalArgumentException("Cannot measure distance between different worlds");
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance(Location other) { return Math.sqrt(distanceSquared(other)); }
    public Vector toVector() { return new Vector(x, y, z); }

    @Override public Location clone() {
        try { return (Location) super.clone(); } catch (CloneNotSupportedException impossible) { throw new AssertionError(impossible); }
    }

    @Override public boolean equals(Object other) {
        return other instanceof Location l && l.world == world && l.x == x && l.y == y && l.z == z && l.yaw == yaw && l.pitch == pitch;
    }

    @Override public int hashCode() { return java.util.Objects.hash(world == null ? null : world.getName(), x, y, z, yaw, pitch); }
    @Override public String toString() { return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z + "}"; }
}
