// Stand-in for PacketEvents (PacketEvents): the global API, and the stand-in server's entry for received packets.
package org.veltalio.libs.packetevents;

import org.veltalio.libs.packetevents.protocol.packettype.PacketTypeCommon;

public final class PacketEvents {
    private static PacketEventsAPI<?> api;

    public static void setAPI(PacketEventsAPI<?> a) { api = a; }

    public static PacketEventsAPI<?> getAPI() { return api; }

    public static void injectReceive(Object player, PacketTypeCommon type, double x, double y, double z, float yaw, float pitch) {
        PacketEventsAPI<?> a = api;
        if (a != null && a.isInitialized()) a.getEventManager().receive(player, type, x, y, z, yaw, pitch);
    }
}
