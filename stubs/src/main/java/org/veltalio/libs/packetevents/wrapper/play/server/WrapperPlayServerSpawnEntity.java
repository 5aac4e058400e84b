// Stand-in for PacketEvents (WrapperPlayServerSpawnEntity): spawns an entity.
package org.veltalio.libs.packetevents.wrapper.play.server;

import java.util.Optional;
import java.util.UUID;
import org.veltalio.libs.packetevents.protocol.entity.type.EntityType;
import org.veltalio.libs.packetevents.util.Vector3d;
import org.veltalio.libs.packetevents.wrapper.PacketWrapper;

/**
 * Unlike PacketEvents, this wrapper only holds its nine arguments: it has no getters or setters
 * and writes no packet bytes.
 */
public class WrapperPlayServerSpawnEntity extends PacketWrapper<WrapperPlayServerSpawnEntity> {
    private final int entityId;
    private final Optional<UUID> uuid;
    private final EntityType entityType;
    private final Vector3d position;
    private final float pitch;
    private final float yaw;
    private final float headYaw;
    private final int data;
    private final Optional<Vector3d> velocity;

    public WrapperPlayServerSpawnEntity(int entityId, Optional<UUID> uuid, EntityType entityType, Vector3d position, float pitch, float yaw, float headYaw, int data, Optional<Vector3d> velocity) {
        this.entityId = entityId;
        this.uuid = uuid;
        this.entityType = entityType;
        this.position = position;
        this.pitch = pitch;
        this.yaw = yaw;
        this.headYaw = headYaw;
        this.data = data;
        this.velocity = velocity;
    }
}
