// Stand-in for PacketEvents (WrapperPlayClientPlayerPositionAndRotation): a received position and rotation packet.
package org.veltalio.libs.packetevents.wrapper.play.client;

import org.veltalio.libs.packetevents.event.PacketReceiveEvent;
import org.veltalio.libs.packetevents.util.Vector3d;
import org.veltalio.libs.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientPlayerPositionAndRotation extends PacketWrapper<WrapperPlayClientPlayerPositionAndRotation> {
    private final Vector3d position;
    private final float yaw, pitch;

    /**
     * Takes values from the event, not a buffer, and keeps no on-ground flag, unlike PacketEvents.
     */
    public WrapperPlayClientPlayerPositionAndRotation(PacketReceiveEvent event) {
        position = new Vector3d(event.x, event.y, event.z);
        yaw = event.yaw;
        pitch = event.pitch;
    }

    public Vector3d getPosition() { return position; }

    public float getYaw() { return yaw; }

    public float getPitch() { return pitch; }
}
