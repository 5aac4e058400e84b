// Stand-in for PacketEvents (EntityDataType): a named metadata value type.
package org.veltalio.libs.packetevents.protocol.entity.data;

public final class EntityDataType<T> {
    private final String name;

    EntityDataType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
