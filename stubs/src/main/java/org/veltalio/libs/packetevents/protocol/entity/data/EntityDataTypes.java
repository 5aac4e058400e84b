// Stand-in for PacketEvents (EntityDataTypes): the metadata value types WidAC sends.
package org.veltalio.libs.packetevents.protocol.entity.data;

import org.veltalio.libs.packetevents.protocol.entity.pose.EntityPose;

public interface EntityDataTypes {
    EntityDataType<Byte> BYTE = new EntityDataType<>("BYTE");
    EntityDataType<EntityPose> ENTITY_POSE = new EntityDataType<>("ENTITY_POSE");
}
