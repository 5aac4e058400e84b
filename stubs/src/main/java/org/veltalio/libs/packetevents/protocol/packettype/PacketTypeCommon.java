// Stand-in for PacketEvents (PacketTypeCommon): any packet type.
package org.veltalio.libs.packetevents.protocol.packettype;

public interface PacketTypeCommon {}
