// Stand-in for PacketEvents (EntityType): an entity type.
package org.veltalio.libs.packetevents.protocol.entity.type;

public interface EntityType {}
