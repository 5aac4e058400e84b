/*
 * Holds an immutable per-tick sample of an entity's position, view angles and movement flags. It
 * is stored for both the recording player and their tracked target.
 */
package org.veltalio.widAC.record;

public class CombatFrame {
    public final double  x, y, z;
    public final float   yaw, pitch;
    /**
     * This is the recorder's own tick counter, so frames and attacks stamped with it can be lined
     * up by value.
     */
    public final long    tick;
    public final boolean onGround;
    public final boolean isSprinting;
    /**
     * This flag holds the entity's sneaking state.
     */
    public final boolean isCrouching;
    public final boolean isSwimming;
    public final boolean isGliding;

    public CombatFrame(double x, double y, double z,
                       float yaw, float pitch, long tick,
                       boolean onGround, boolean isSprinting, boolean isCrouching,
                       boolean isSwimming, boolean isGliding) {
        this.x          = x;
        this.y          = y;
        this.z          = z;
        this.yaw        = yaw;
        this.pitch      = pitch;
        this.tick       = tick;
        this.onGround   = onGround;
        this.isSprinting = isSprinting;
        this.isCrouching = isCrouching;
        this.isSwimming = isSwimming;
        this.isGliding  = isGliding;
    }

    /**
     * This short form leaves every movement flag false, for when no state is known.
     */
    public CombatFrame(double x, double y, double z, float yaw, float pitch, long tick) {
        this(x, y, z, yaw, pitch, tick, false, false, false, false, false);
    }
}
