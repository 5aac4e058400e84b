// Stand-in for PacketEvents (PlayerManager): a sent packet is printed by the stand-in server for its viewer.
package org.veltalio.libs.packetevents;

import org.bukkit.entity.Player;
import org.veltalio.libs.packetevents.wrapper.PacketWrapper;
import stubserver.StubServer;

public class PlayerManager {
    public void sendPacket(Object player, PacketWrapper<?> wrapper) {
        StubServer.get().print("[packet to " + ((Player) player).getName() + "] " + wrapper);
    }
}
