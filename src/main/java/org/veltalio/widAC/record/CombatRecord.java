/*
 * Collects everything captured for one recording session of one player. That is the player frames,
 * the hits with their targets, the target frames and any feature vectors passed in when recording
 * starts. Gson serializes it to a JSON file.
 */
package org.veltalio.widAC.record;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CombatRecord {
    public String              recordId;
    public String              playerUuid;
    public String              playerName;
    public long                startTime;
    public String              world;
    public double              triggerConfidence;
    public List<CombatFrame>  frames = new ArrayList<>();
    public List<AttackEvent>  attacks = new ArrayList<>();
    /**
     * Gets an entry only on ticks when a live target is tracked, so it can be shorter than frames
     * and is matched to them by tick.
     */
    public List<CombatFrame>  targetFrames = new ArrayList<>();
    public List<double[]>     featureVectors = new ArrayList<>();
    /**
     * Being transient, this is left out of the JSON. A value of 0 means no attack yet, which keeps
     * the idle timeout from ending the session.
     */
    private transient long    lastAttackTime = 0;

    /**
     * A no-argument constructor lets Gson build instances when reading records back.
     */
    public CombatRecord() {}

    public CombatRecord(UUID playerUuid, String playerName, String world, double triggerConfidence) {
        this.playerUuid        = playerUuid.toString();
        this.playerName        = playerName;
        this.world             = world;
        this.triggerConfidence = triggerConfidence;
        this.startTime         = System.currentTimeMillis();
        // The id has the form name_millis, so player "p1" starting at 1000 ms gets "p1_1000",
        // which also becomes the file name.
        this.recordId          = playerName + "_" + startTime;
    }

    public long getLastAttackTime() { return lastAttackTime; }
    public void updateLastAttackTime(long t) { this.lastAttackTime = t; }
}
