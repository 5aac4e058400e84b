// Stand-in for PacketEvents (WrapperPlayServerEntityRotation): an entity's body rotation.
package org.veltalio.libs.packetevents.wrapper.play.server;

import org.veltalio.libs.packetevents.wrapper.PacketWrapper;

/**
 * Unlike PacketEvents, the values are only held, with no getters or setters.
 */
public class WrapperPlayServerEntityRotation extends PacketWrapper<WrapperPlayServerEntityRotation> {
    private final int entityId;
    private final float yaw;
    private final float pitch;
    private final boolean onGround;

    public WrapperPlayServerEntityRotation(int entityId, float yaw, float pitch, boolean onGround) {
        this.entityId = entityId;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
    }
}
