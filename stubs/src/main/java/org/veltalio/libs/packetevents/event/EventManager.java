// Stand-in for PacketEvents (EventManager): registered listeners, called in priority order (LOWEST first).
package org.veltalio.libs.packetevents.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.veltalio.libs.packetevents.protocol.packettype.PacketTypeCommon;

public class EventManager {
    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();

    public PacketListenerAbstract registerListener(PacketListenerAbstract listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(l -> l.priority));
        return listener;
    }

    /**
     * No PacketEvents counterpart: it fakes an incoming client packet and calls each listener
     * directly.
     */
    public void receive(Object player, PacketTypeCommon type, double x, double y, double z, float yaw, float pitch) {
        PacketReceiveEvent event = new PacketReceiveEvent(player, type, x, y, z, yaw, pitch);
        for (PacketListenerAbstract l : listeners) l.onPacketReceive(event);
    }
}
