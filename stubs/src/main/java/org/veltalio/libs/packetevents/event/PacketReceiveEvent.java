// Stand-in for PacketEvents (PacketReceiveEvent): a packet from a player, with the position and rotation it carries.
package org.veltalio.libs.packetevents.event;

import org.veltalio.libs.packetevents.protocol.packettype.PacketTypeCommon;

public class PacketReceiveEvent {
    private final Object player;
    private final PacketTypeCommon type;
    public final double x, y, z;
    public final float yaw, pitch;

    PacketReceiveEvent(Object player, PacketTypeCommon type, double x, double y, double z, float yaw, float pitch) {
        this.player = player;
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPlayer() { return (T) player; }

    public PacketTypeCommon getPacketType() { return type; }
}
