package org.veltalio.widAC.spec;

import java.util.UUID;

import org.veltalio.widAC.record.AttackEvent;
import org.veltalio.widAC.record.CombatFrame;
import org.veltalio.widAC.record.CombatRecord;

public class SpecSession {

    public final UUID viewerUuid;
    public final CombatRecord record;
    public int currentFrame = 0;
    public boolean finished = false;
    public final String recordId;
    public final String specToken;
    private double playbackSpeed = 1.0;
    private boolean paused = false;
    private double frameAccumulator = 0.0;

    public SpecSession(UUID viewerUuid, CombatRecord record, String specToken) {
        this.viewerUuid = viewerUuid;
        this.record = record;
        this.recordId = record.recordId;
        this.specToken = specToken;
    }

    public double getPlaybackSpeed() { return playbackSpeed; }
    public boolean isPaused()        { return paused; }

    public void setPlaybackSpeed(double speed) {
        this.playbackSpeed = speed;
        this.paused = (speed <= 0.0);
        if (!this.paused) frameAccumulator = 0.0;
    }

    public void pause() {
        this.paused = true;
    }

    public CombatFrame advanceFrame() {
        if (paused) {
            if (currentFrame < record.frames.size()) {
                return record.frames.get(currentFrame);
            }
            return null;
        }

        if (currentFrame >= record.frames.size()) {
            finished = true;
            return null;
        }

        frameAccumulator += playbackSpeed;

        while (frameAccumulator >= 2.0 && currentFrame < record.frames.size() - 1) {
            // Hızlı oynatmada kareleri atlayarak sadece indeksi artırıyoruz
            currentFrame++;
            frameAccumulator -= 1.0;
        }

        if (frameAccumulator < 1.0) {
            // Eğer 1.0'dan küçükse, hala mevcut frame'i izlemeliyiz
            return record.frames.get(currentFrame);
        }

        // 1.0 veya üzeriyse mevcut kareyi döndürüp ilerliyoruz
        frameAccumulator -= 1.0;
        CombatFrame frame = record.frames.get(currentFrame);
        currentFrame++; // Sonraki tick için indeksi bir adım ileri al
        return frame;
    }

    public AttackEvent getAttackAtCurrentTick() {
        if (record.attacks == null || record.attacks.isEmpty()) return null;
        long currentTick = currentTick();
        for (AttackEvent atk : record.attacks) {
            if (atk.tick == currentTick) return atk;
        }
        return null;
    }

    /**
     * Target frames begin only once an attack has set a target, so they are matched by tick, as
     * getAttackAtCurrentTick does, not by frame index.
     */
    public CombatFrame getTargetFrameAtCurrentTick() {
        if (record.targetFrames == null || record.targetFrames.isEmpty()) return null;
        long currentTick = currentTick();
        for (CombatFrame tf : record.targetFrames) {
            if (tf.tick == currentTick) return tf;
        }
        return null;
    }

    // Tick of the frame last played, -1 before the first.
    private long currentTick() {
        return currentFrame > 0 ? record.frames.get(currentFrame - 1).tick : -1;
    }

    public boolean isFinished() {
        return finished || (!paused && currentFrame >= record.frames.size());
    }
}
