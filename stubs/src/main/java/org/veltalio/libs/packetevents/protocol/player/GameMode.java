// Stand-in for PacketEvents (GameMode): player game modes.
package org.veltalio.libs.packetevents.protocol.player;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
