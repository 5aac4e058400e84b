// Stand-in for PacketEvents (PacketListenerAbstract): base of packet listeners.
package org.veltalio.libs.packetevents.event;

public abstract class PacketListenerAbstract {
    final PacketListenerPriority priority;

    protected PacketListenerAbstract(PacketListenerPriority priority) { this.priority = priority; }

    public void onPacketReceive(PacketReceiveEvent event) {}
}
