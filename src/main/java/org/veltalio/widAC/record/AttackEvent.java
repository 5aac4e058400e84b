/*
 * Holds an immutable record of one hit: the recorder tick it happened on, the target's entity id
 * and position at that moment, and a display name that is the player name or the entity type name.
 */
package org.veltalio.widAC.record;

public class AttackEvent {
    public final long   tick;
    public final int    targetEntityId;
    public final double targetX, targetY, targetZ;
    public final String targetName;

    public AttackEvent(long tick, int targetEntityId,
                       double targetX, double targetY, double targetZ, String targetName) {
        this.tick           = tick;
        this.targetEntityId = targetEntityId;
        this.targetX        = targetX;
        this.targetY        = targetY;
        this.targetZ        = targetZ;
        this.targetName     = targetName;
    }
}
