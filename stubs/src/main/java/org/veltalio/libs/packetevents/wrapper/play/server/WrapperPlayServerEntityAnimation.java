// Stand-in for PacketEvents (WrapperPlayServerEntityAnimation): an entity animation.
package org.veltalio.libs.packetevents.wrapper.play.server;

import org.veltalio.libs.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerEntityAnimation extends PacketWrapper<WrapperPlayServerEntityAnimation> {
    /**
     * Lists fewer animation types than PacketEvents' enum.
     */
    public enum EntityAnimationType { SWING_MAIN_ARM, SWING_OFF_HAND, CRITICAL_HIT }

    private final int entityId;
    private final EntityAnimationType type;

    public WrapperPlayServerEntityAnimation(int entityId, EntityAnimationType type) {
        this.entityId = entityId;
        this.type = type;
    }
}
