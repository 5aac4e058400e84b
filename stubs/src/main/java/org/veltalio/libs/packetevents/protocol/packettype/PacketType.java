// Stand-in for PacketEvents (PacketType): the client packet types the stand-in server sends.
package org.veltalio.libs.packetevents.protocol.packettype;

public interface PacketType {
    interface Play {
        enum Client implements PacketTypeCommon { PLAYER_ROTATION, PLAYER_POSITION_AND_ROTATION }
    }
}
