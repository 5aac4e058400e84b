// Stand-in for PacketEvents (WrapperPlayServerEntityTeleport): an entity's absolute position and rotation.
package org.veltalio.libs.packetevents.wrapper.play.server;

import org.veltalio.libs.packetevents.util.Vector3d;
import org.veltalio.libs.packetevents.wrapper.PacketWrapper;

/**
 * Unlike PacketEvents, this only holds its arguments: there are no getters, setters or packet
 * encoding.
 */
public class WrapperPlayServerEntityTeleport extends PacketWrapper<WrapperPlayServerEntityTeleport> {
    private final int entityId;
    private final Vector3d position;
    private final float yaw;
    private final float pitch;
    private final boolean onGround;

    public WrapperPlayServerEntityTeleport(int entityId, Vector3d position, float yaw, float pitch, boolean onGround) {
        this.entityId = entityId;
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
    }
}
