// Stand-in for PacketEvents (WrapperPlayServerPlayerInfoRemove): removes tab list entries.
package org.veltalio.libs.packetevents.wrapper.play.server;

import java.util.List;
import java.util.UUID;
import org.veltalio.libs.packetevents.wrapper.PacketWrapper;

/**
 * Unlike PacketEvents, the ids are only held: there are no getters or setters.
 */
public class WrapperPlayServerPlayerInfoRemove extends PacketWrapper<WrapperPlayServerPlayerInfoRemove> {
    private final List<UUID> profileIds;

    public WrapperPlayServerPlayerInfoRemove(List<UUID> profileIds) {
        this.profileIds = profileIds;
    }
}
