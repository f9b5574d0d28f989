// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

public class Vector implements Cloneable {
    protected double x, y, z;

    public Vector() {}
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vector setX(double value) { x = value; return this; }
    public Vector setY(double value) { y = value; return this; }
    public Vector setZ(double value) { z = value; return this; }
    public Vector add(Vector other) { x += other.x; y += other.y; z += other.z; return this; }
    public Vector subtract(Vector other) { x -= other.x; y -= other.y; z -= other.z; return this; }
    public Vector multiply(double factor) { x *= factor; y *= factor; z *= factor; return this; }
    public Vector multiply(int factor) { return multiply((double) factor); }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double dot(Vector other) { return x * other.x + y * other.y + z * other.z; }
    public double distance(Vector other) { return Math.sqrt(distanceSquared(other)); }
    public double distanceSquared(Vector other) { double dx = x - other.x, dy = y - other.y, dz = z - other.z; return dx * dx + dy * dy + dz * dz; }
    /**
     * A zero vector stays zero here; Bukkit divides by the zero length and gets NaN.
     */
    public Vector normalize() { double length = length(); if (length > 0) { x /= length; y /= length; z /= length; } return this; }
    public Vector zero() { x = y = z = 0; return this; }
    public boolean isZero() { return x == 0 && y == 0 && z == 0; }

    @Override public Vector clone() {
        try { return (Vector) super.clone(); } catch (CloneNotSupportedException impossible) { throw new AssertionError(impossible); }
    }

    /**
     * Exact comparison here; Bukkit treats coordinates within a small epsilon as equal.
     */
    @Override public boolean equals(Object other) { return other instanceof Vector v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override public String toString() { return x + "," + y + "," + z; }
}
