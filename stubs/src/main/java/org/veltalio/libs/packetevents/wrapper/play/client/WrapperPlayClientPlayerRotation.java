// Stand-in for PacketEvents (WrapperPlayClientPlayerRotation): a received rotation packet.
package org.veltalio.libs.packetevents.wrapper.play.client;

import org.veltalio.libs.packetevents.event.PacketReceiveEvent;
import org.veltalio.libs.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientPlayerRotation extends PacketWrapper<WrapperPlayClientPlayerRotation> {
    private final float yaw, pitch;

    /**
     * Keeps no on-ground flag, unlike PacketEvents' wrapper.
     */
    public WrapperPlayClientPlayerRotation(PacketReceiveEvent event) {
        yaw = event.yaw;
        pitch = event.pitch;
    }

    public float getYaw() { return yaw; }

    public float getPitch() { return pitch; }
}
