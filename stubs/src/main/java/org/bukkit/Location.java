// Stand-in for the Bukkit API (org.bukkit.Location): a position with rotation in a world.
package org.bukkit;

import org.bukkit.util.Vector;

/**
 * Unlike Bukkit's Location, this stub does not override equals or hashCode, so two locations with
 * the same world, coordinates and rotation are not equal here.
 */
public class Location implements Cloneable {
    private final World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0, 0); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public void setX(double x) { this.x = x; }
    public void setY(double y) { this.y = y; }
    public void setZ(double z) { this.z = z; }
    public void setYaw(float yaw) { this.yaw = yaw; }
    public void setPitch(float pitch) { this.pitch = pitch; }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    /** Unit vector of where yaw/pitch (degrees) look: yaw 0 is +z, yaw -90 is +x, pitch 90 is down. */
    public Vector getDirection() {
        double p = Math.toRadians(pitch), w = Math.toRadians(yaw), xz = Math.cos(p);
        return new Vector(-xz * Math.sin(w), -Math.sin(p), xz * Math.cos(w));
    }

    public Vector toVector() { return new Vector(x, y, z); }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
