// Stand-in for PacketEvents (EntityData): one entity metadata entry, printed as index:TYPE=value.
package org.veltalio.libs.packetevents.protocol.entity.data;

public class EntityData<T> {
    private final int index;
    private final EntityDataType<T> type;
    private final T value;

    public EntityData(int index, EntityDataType<T> type, T value) {
        this.index = index;
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() { return index + ":" + type + "=" + value; }
}
