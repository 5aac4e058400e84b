// Stand-in for PacketEvents (WrapperPlayServerDestroyEntities): removes entities.
package org.veltalio.libs.packetevents.wrapper.play.server;

import org.veltalio.libs.packetevents.wrapper.PacketWrapper;

/**
 * Unlike PacketEvents, it stores the ids but offers no getter.
 */
public class WrapperPlayServerDestroyEntities extends PacketWrapper<WrapperPlayServerDestroyEntities> {
    private final int[] entityIds;

    public WrapperPlayServerDestroyEntities(int... entityIds) {
        this.entityIds = entityIds;
    }
}
