// Stand-in for PacketEvents (WrapperPlayServerEntityMetadata): entity metadata entries.
package org.veltalio.libs.packetevents.wrapper.play.server;

import java.util.List;
import org.veltalio.libs.packetevents.protocol.entity.data.EntityData;
import org.veltalio.libs.packetevents.wrapper.PacketWrapper;

/**
 * Unlike PacketEvents, the entries are only held: there are no getters, setters or encoding.
 */
@SuppressWarnings("rawtypes")
public class WrapperPlayServerEntityMetadata extends PacketWrapper<WrapperPlayServerEntityMetadata> {
    private final int entityId;
    private final List<EntityData> metadata;

    public WrapperPlayServerEntityMetadata(int entityId, List<EntityData> metadata) {
        this.entityId = entityId;
        this.metadata = metadata;
    }
}
