// Stand-in for PacketEvents (WrapperPlayServerEntityHeadLook): an entity's head yaw.
package org.veltalio.libs.packetevents.wrapper.play.server;

import org.veltalio.libs.packetevents.wrapper.PacketWrapper;

/**
 * Unlike PacketEvents, the fields are fixed: there are no getters or setters.
 */
public class WrapperPlayServerEntityHeadLook extends PacketWrapper<WrapperPlayServerEntityHeadLook> {
    private final int entityId;
    private final float headYaw;

    public WrapperPlayServerEntityHeadLook(int entityId, float headYaw) {
        this.entityId = entityId;
        this.headYaw = headYaw;
    }
}
