/*
 * Holds the per-player state that rotation, attack, blocking and alert checks read and write.
 * Rotation deltas, raw angles, aim angles and packet timestamps go into fixed-size ring buffers:
 * each keeps a running write index taken modulo its capacity and a count capped at that capacity,
 * and the ordered getters copy the filled slots oldest-first. Attack targets go into a list that
 * is pruned on each recorded attack, while violation levels and alert cooldowns are keyed by check
 * name. Only evaluationInFlight is volatile, and the class does no locking of its own.
 */
package org.veltalio.widAC.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayerData {

    /**
     * Both start at 0, so the first updateRotation measures its deltas from yaw 0 and pitch 0.
     */
    private float lastYaw = 0;
    private float lastPitch = 0;

    /**
     * These 40-slot rings share rotationHistoryIndex, the total number of writes, and
     * rotationHistoryCount, which stops at 40.
     */
    private final float[] yawDeltaHistory = new float[40];
    private final float[] pitchDeltaHistory = new float[40];
    private int rotationHistoryIndex = 0;
    private int rotationHistoryCount = 0;

    private float lastYawDelta = 0;
    private float lastPitchDelta = 0;

    /**
     * The four ML rings are written together and share mlRotationIndex and mlRotationCount, so
     * slot i in each array belongs to the same update.
     */
    private static final int ML_HISTORY_SIZE = 100;
    private final float[] mlYawDeltaHistory = new float[ML_HISTORY_SIZE];
    private final float[] mlPitchDeltaHistory = new float[ML_HISTORY_SIZE];
    private final float[] mlRawYawHistory = new float[ML_HISTORY_SIZE];
    private final float[] mlRawPitchHistory = new float[ML_HISTORY_SIZE];
    private int mlRotationIndex = 0;
    private int mlRotationCount = 0;

    private static final int AIM_ANGLE_HISTORY_SIZE = 20;
    private final double[] aimAngleHistory = new double[AIM_ANGLE_HISTORY_SIZE];
    private int aimAngleIndex = 0;
    private int aimAngleCount = 0;

    private int mlTickCounter = 0;
    /**
     * Volatile means a write from one thread is seen by reads on another, which the plain fields
     * here do not guarantee.
     */
    private volatile boolean evaluationInFlight = false;
    private long lastMlEvaluationTime = 0;

    private static final int PKT_TIMESTAMP_SIZE = 60;
    private final long[] packetTimestamps = new long[PKT_TIMESTAMP_SIZE];
    private int pktIndex = 0;
    private int pktCount = 0;

    private long lastAttackTime = 0;
    private int lastTargetId = -1;
    /**
     * Entries older than one second are dropped only when recordAttack runs.
     */
    private final List<TargetEntry> recentTargets = new ArrayList<>();
    
    private boolean wasSprintingBeforeAttack = false;
    private int keepSprintStreak = 0;

    private long lastBlockStartTime = 0;
    private long lastBlockStopTime = 0;
    private boolean wasBlockingBeforeAttack = false;
    private int autoBlockStreak = 0;

    private int rotationPacketsThisTick = 0;
    private float lastPacketYaw = 0;
    private float lastPacketPitch = 0;
    private boolean hadLargeRotationBeforeAttack = false;
    private int silentAimStreak = 0;

    private int warningCount = 0;

    public int getWarningCount() { return warningCount; }
    /**
     * Returns the count after the increment, so the first warning returns 1.
     */
    public int incrementWarningCount() { return ++warningCount; }

    private int lastConfidencePct = 0;

    public int getLastConfidencePct() {
        return lastConfidencePct;
    }

    public void setLastConfidencePct(int pct) {
        this.lastConfidencePct = pct;
    }

    /**
     * Keyed by check name; a missing key reads as 0.0 through getVL.
     */
    private final Map<String, Double> violationLevels = new HashMap<>();

    /**
     * Holds, per check name, the time of the last alert that canAlert allowed.
     */
    private final Map<String, Long> lastAlertTime = new HashMap<>();

    public void updateRotation(float yaw, float pitch) {
        // Folds the yaw change into 0 to 180 degrees. For example, going from 350 to 10 gives
        // abs(-340) = 340, which is over 180, so the delta is 20.
        float yawDelta = Math.abs(yaw - lastYaw) % 360.0f;
        if (yawDelta > 180.0f) yawDelta = 360.0f - yawDelta;
        
        // Pitch is not wrapped, so its delta is the plain absolute difference.
        float pitchDelta = Math.abs(pitch - lastPitch);

        // The previous delta (0 before the first update). The read must come before the write
        // below, or it would return the value just stored.
        lastYawDelta   = getCurrentYawDelta();
        lastPitchDelta = getCurrentPitchDelta();

        // The index keeps growing and the modulo picks the slot, so the 41st write overwrites slot
        // 0.
        yawDeltaHistory[rotationHistoryIndex % yawDeltaHistory.length]     = yawDelta;
        pitchDeltaHistory[rotationHistoryIndex % pitchDeltaHistory.length] = pitchDelta;
        rotationHistoryIndex++;
        if (rotationHistoryCount < yawDeltaHistory.length) rotationHistoryCount++;

        // The ML rings use their own index, so resetMlRotationBuffer can restart them without
        // touching the 40-slot history.
        int mlIdx = mlRotationIndex % ML_HISTORY_SIZE;
        mlYawDeltaHistory[mlIdx] = yawDelta;
        mlPitchDeltaHistory[mlIdx] = pitchDelta;
        mlRawYawHistory[mlIdx] = yaw;
        mlRawPitchHistory[mlIdx] = pitch;
        mlRotationIndex++;
        if (mlRotationCount < ML_HISTORY_SIZE) mlRotationCount++;

        lastYaw = yaw;
        lastPitch = pitch;
    }

    public float getLastYaw() { return lastYaw; }
    public float getLastPitch() { return lastPitch; }
    public float getLastYawDelta() { return lastYawDelta; }
    public float getLastPitchDelta() { return lastPitchDelta; }

    public float getCurrentYawDelta() {
        if (rotationHistoryCount == 0) return 0;
        // Reads the newest slot. With an index of 1 it reads (0 + 40) % 40 = slot 0, and with an
        // index of 40 it reads 79 % 40 = slot 39.
        return yawDeltaHistory[(rotationHistoryIndex - 1 + yawDeltaHistory.length) % yawDeltaHistory.length];
    }

    public float getCurrentPitchDelta() {
        if (rotationHistoryCount == 0) return 0;
        return pitchDeltaHistory[(rotationHistoryIndex - 1 + pitchDeltaHistory.length) % pitchDeltaHistory.length];
    }

    /**
     * These return the backing arrays in slot order rather than time order, and callers must bound
     * their reads by getRotationHistoryCount.
     */
    public float[] getYawDeltaHistory()   { return yawDeltaHistory; }
    public float[] getPitchDeltaHistory() { return pitchDeltaHistory; }
    public int getRotationHistoryCount()  { return rotationHistoryCount; }

    public float[] getMlYawDeltaHistory() {
        return getOrderedMlHistory(mlYawDeltaHistory);
    }

    public float[] getMlPitchDeltaHistory() {
        return getOrderedMlHistory(mlPitchDeltaHistory);
    }

    public float[] getMlRawYawHistory() {
        return getOrderedMlHistory(mlRawYawHistory);
    }

    public float[] getMlRawPitchHistory() {
        return getOrderedMlHistory(mlRawPitchHistory);
    }

    /**
     * Copies the newest count values oldest-first into a new array. With index 130 and count 100,
     * the start is (30 + 100) % 100 = 30, so it reads slots 30 to 99 and then 0 to 29. Before the
     * ring fills, with index 7 and count 7, the start is 0.
     */
    private float[] getOrderedMlHistory(float[] ringBuffer) {
        int count = mlRotationCount;
        float[] ordered = new float[count];
        int startIdx = (mlRotationIndex - count + ML_HISTORY_SIZE) % ML_HISTORY_SIZE;
        for (int i = 0; i < count; i++) {
            ordered[i] = ringBuffer[(startIdx + i) % ML_HISTORY_SIZE];
        }
        return ordered;
    }

    public int getMlRotationHistoryCount() { return mlRotationCount; }

    public void recordAimAngle(double angleToEntityDegrees) {
        aimAngleHistory[aimAngleIndex % AIM_ANGLE_HISTORY_SIZE] = angleToEntityDegrees;
        aimAngleIndex++;
        if (aimAngleCount < AIM_ANGLE_HISTORY_SIZE) aimAngleCount++;
    }

    /**
     * Works like getOrderedMlHistory, over the 20-slot aim ring.
     */
    public double[] getAimAngleHistory() {
        double[] ordered = new double[aimAngleCount];
        int startIdx = (aimAngleIndex - aimAngleCount + AIM_ANGLE_HISTORY_SIZE) % AIM_ANGLE_HISTORY_SIZE;
        for (int i = 0; i < aimAngleCount; i++) {
            ordered[i] = aimAngleHistory[(startIdx + i) % AIM_ANGLE_HISTORY_SIZE];
        }
        return ordered;
    }

    public int getAimAngleCount() { return aimAngleCount; }

    /**
     * Old values stay in the array, but a count of 0 hides them, and the next write goes to slot
     * 0.
     */
    public void resetAimAngles() {
        aimAngleIndex = 0;
        aimAngleCount = 0;
    }

    /**
     * Clears violation levels, the warning count, confidence, aim angles and the ML rotation
     * rings. It leaves the 40-slot rotation history, packet timestamps, streaks, alert times, mute
     * state and recent targets untouched.
     */
    public void resetAll() {
        violationLevels.clear();
        warningCount = 0;
        lastConfidencePct = 0;
        resetAimAngles();
        resetMlRotationBuffer();
    }

    /**
     * Since the four ML arrays share this index, resetting it restarts all of them together.
     */
    public void resetMlRotationBuffer() {
        mlRotationIndex = 0;
        mlRotationCount = 0;
    }

    public boolean isEvaluationInFlight() {
        return evaluationInFlight;
    }

    public void setEvaluationInFlight(boolean inFlight) {
        this.evaluationInFlight = inFlight;
    }

    /**
     * Stays at 4000 ms until setNextMlEvaluationIntervalMs changes it.
     */
    private long nextMlEvaluationIntervalMs = 4000;

    public long getLastMlEvaluationTime() { return lastMlEvaluationTime; }
    public void setLastMlEvaluationTime(long t) { this.lastMlEvaluationTime = t; }
    public long getNextMlEvaluationIntervalMs() { return nextMlEvaluationIntervalMs; }
    public void setNextMlEvaluationIntervalMs(long ms) { this.nextMlEvaluationIntervalMs = ms; }

    public int getMlTickCounter() { return mlTickCounter; }
    
    public void incrementMlTickCounter() { mlTickCounter++; }
    
    public void resetMlTickCounter() { mlTickCounter = 0; }

    /**
     * A 60-slot ring. After 60 records, each new timestamp replaces the oldest one.
     */
    public void recordPacketTimestamp(long timestampMs) {
        packetTimestamps[pktIndex % PKT_TIMESTAMP_SIZE] = timestampMs;
        pktIndex++;
        if (pktCount < PKT_TIMESTAMP_SIZE) pktCount++;
    }

    /**
     * Returns up to 60 timestamps, oldest first, using the same start-index arithmetic as
     * getOrderedMlHistory.
     */
    public long[] getOrderedPacketTimestamps() {
        int count = pktCount;
        long[] ordered = new long[count];
        int startIdx = (pktIndex - count + PKT_TIMESTAMP_SIZE) % PKT_TIMESTAMP_SIZE;
        for (int i = 0; i < count; i++) {
            ordered[i] = packetTimestamps[(startIdx + i) % PKT_TIMESTAMP_SIZE];
        }
        return ordered;
    }

    public int getPacketTimestampCount() { return pktCount; }

    public void resetPacketTimestamps() {
        pktIndex = 0;
        pktCount = 0;
    }

    /**
     * Entries older than 1000 ms are pruned before the new one is added, so the list holds only
     * attacks from the last second, measured at this call.
     */
    public void recordAttack(int targetEntityId) {
        long now = System.currentTimeMillis();
        this.lastAttackTime = now;
        recentTargets.removeIf(t -> now - t.time > 1000L);
        recentTargets.add(new TargetEntry(targetEntityId, now));
        this.lastTargetId   = targetEntityId;
    }

    public long getLastAttackTime() { return lastAttackTime; }
    public int getLastTargetId()    { return lastTargetId; }

    /**
     * Counts distinct entity ids, so repeated hits on one target count once. Because recordAttack
     * prunes at 1000 ms, a window longer than that can only see the entries that survived the last
     * prune, and this method prunes nothing itself.
     */
    public int getUniqueTargetsInWindow(long windowMs) {
        long now = System.currentTimeMillis();
        Set<Integer> unique = new HashSet<>();
        for (TargetEntry t : recentTargets) {
            if (now - t.time <= windowMs) {
                unique.add(t.entityId);
            }
        }
        return unique.size();
    }

    public boolean wasSprintingBeforeAttack() { return wasSprintingBeforeAttack; }
    public void setWasSprintingBeforeAttack(boolean v) { this.wasSprintingBeforeAttack = v; }
    public int getKeepSprintStreak() { return keepSprintStreak; }
    public void incrementKeepSprintStreak() { keepSprintStreak++; }
    public void resetKeepSprintStreak() { keepSprintStreak = 0; }

    public long getLastBlockStartTime() { return lastBlockStartTime; }
    public void setLastBlockStartTime(long t) { this.lastBlockStartTime = t; }

    public long getLastBlockStopTime() { return lastBlockStopTime; }
    public void setLastBlockStopTime(long t) { this.lastBlockStopTime = t; }

    public boolean wasBlockingBeforeAttack() { return wasBlockingBeforeAttack; }
    public void setWasBlockingBeforeAttack(boolean v) { this.wasBlockingBeforeAttack = v; }

    public int getAutoBlockStreak() { return autoBlockStreak; }
    public void incrementAutoBlockStreak() { autoBlockStreak++; }
    public void resetAutoBlockStreak() { autoBlockStreak = 0; }

    /**
     * One attack record: the target id and the wall-clock time of the attack in milliseconds.
     */
    private static class TargetEntry {
        final int entityId;
        final long time;
        TargetEntry(int entityId, long time) {
            this.entityId = entityId;
            this.time = time;
        }
    }

    public int getRotationPacketsThisTick() { return rotationPacketsThisTick; }
    public void incrementRotationPacketsThisTick() { rotationPacketsThisTick++; }
    public void resetRotationPacketsThisTick() { rotationPacketsThisTick = 0; }

    public float getLastPacketYaw() { return lastPacketYaw; }
    public float getLastPacketPitch() { return lastPacketPitch; }
    public void setLastPacketRotation(float yaw, float pitch) {
        this.lastPacketYaw = yaw;
        this.lastPacketPitch = pitch;
    }

    public boolean hadLargeRotationBeforeAttack() { return hadLargeRotationBeforeAttack; }
    public void setHadLargeRotationBeforeAttack(boolean v) { hadLargeRotationBeforeAttack = v; }

    public int getSilentAimStreak() { return silentAimStreak; }
    public void incrementSilentAimStreak() { silentAimStreak++; }
    public void resetSilentAimStreak() { silentAimStreak = 0; }

    /**
     * An unknown check name reads as 0.0 and is not stored.
     */
    public double getVL(String checkName) {
        return violationLevels.getOrDefault(checkName, 0.0);
    }

    /**
     * Stores and returns the sum. For example, 2.5 plus 1.0 stores 3.5.
     */
    public double addVL(String checkName, double amount) {
        double newVL = getVL(checkName) + amount;
        violationLevels.put(checkName, newVL);
        return newVL;
    }

    /**
     * Subtracts from every level but never goes below zero, so 0.4 minus 1.0 becomes 0.0. The keys
     * stay in the map.
     */
    public void decayAllVL(double decayAmount) {
        violationLevels.replaceAll((k, v) -> Math.max(0.0, v - decayAmount));
    }

    /**
     * Has a side effect: it returns true and records the current time as the last alert. A denied
     * call records nothing, so the cooldown runs from the last allowed alert. With a 5000 ms
     * cooldown and a last alert at 1000, a call at 4000 returns false, and a call at 6000 returns
     * true and stores 6000.
     */
    public boolean canAlert(String checkName, long cooldownMs) {
        long now = System.currentTimeMillis();
        Long lastTime = lastAlertTime.get(checkName);
        if (lastTime != null && (now - lastTime) < cooldownMs) {
            return false;
        }
        lastAlertTime.put(checkName, now);
        return true;
    }

    private boolean alertsMuted = false;

    /**
     * Flips the flag and returns the new state, where true means muted.
     */
    public boolean toggleAlertsMuted() {
        alertsMuted = !alertsMuted;
        return alertsMuted;
    }

    public boolean isAlertsMuted() {
        return alertsMuted;
    }

}
