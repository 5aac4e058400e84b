// Stand-in for PacketEvents (UserProfile): a player's id and name, printed as name(uuid).
package org.veltalio.libs.packetevents.protocol.player;

import java.util.UUID;

public class UserProfile {
    private final UUID uuid;
    private final String name;

    public UserProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public String toString() { return name + "(" + uuid + ")"; }
}
