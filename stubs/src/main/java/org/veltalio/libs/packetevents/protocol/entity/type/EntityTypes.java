// Stand-in for PacketEvents (EntityTypes): the entity types WidAC spawns.
package org.veltalio.libs.packetevents.protocol.entity.type;

public enum EntityTypes implements EntityType { PLAYER }
