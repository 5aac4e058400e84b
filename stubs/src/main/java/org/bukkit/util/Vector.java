// Stand-in for the Bukkit API (org.bukkit.util.Vector): a 3D vector.
package org.bukkit.util;

public class Vector {
    private double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public Vector subtract(Vector v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
        return this;
    }

    /** Angle to v in radians (NaN when either has length 0). */
    public float angle(Vector v) {
        double cos = (x * v.x + y * v.y + z * v.z) / (Math.sqrt(x * x + y * y + z * z) * Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z));
        return (float) Math.acos(Math.max(-1, Math.min(1, cos)));
    }
}
