// Stand-in for PacketEvents (PacketEventsAPI): lifecycle flags, listeners and packet sending.
package org.veltalio.libs.packetevents;

import org.veltalio.libs.packetevents.event.EventManager;

public class PacketEventsAPI<T> {
    private final EventManager events = new EventManager();
    private final PlayerManager players = new PlayerManager();
    private volatile int state; // 0 new, 1 initialized, 2 terminated

    /**
     * Empty here, while PacketEvents does its loading work in load.
     */
    public void load() {}

    public void init() { if (state == 0) state = 1; }

    public void terminate() { state = 2; }

    public boolean isInitialized() { return state == 1; }

    public EventManager getEventManager() { return events; }

    public PlayerManager getPlayerManager() { return players; }
}
