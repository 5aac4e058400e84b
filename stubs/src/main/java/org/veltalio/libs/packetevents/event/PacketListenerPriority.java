// Stand-in for PacketEvents (PacketListenerPriority): listener order, LOWEST runs first.
package org.veltalio.libs.packetevents.event;

public enum PacketListenerPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
