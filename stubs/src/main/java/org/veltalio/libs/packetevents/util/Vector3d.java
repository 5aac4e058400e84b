// Stand-in for PacketEvents (Vector3d): an x/y/z position, printed as (x, y, z).
package org.veltalio.libs.packetevents.util;

public class Vector3d {
    private final double x, y, z;

    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
