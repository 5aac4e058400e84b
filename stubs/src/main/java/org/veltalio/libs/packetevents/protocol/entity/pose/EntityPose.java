// Stand-in for PacketEvents (EntityPose): entity poses.
package org.veltalio.libs.packetevents.protocol.entity.pose;

public enum EntityPose { STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING }
