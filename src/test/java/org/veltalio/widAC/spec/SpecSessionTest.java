/*
 * Unit-tests SpecSession's frame stepping with no viewer. session builds a 30-frame record whose
 * target frames start at tick 11 and whose single attack is at tick 11.
 */
package org.veltalio.widAC.spec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.veltalio.widAC.record.AttackEvent;
import org.veltalio.widAC.record.CombatFrame;
import org.veltalio.widAC.record.CombatRecord;

class SpecSessionTest {

    static SpecSession session() {
        CombatRecord r = new CombatRecord();
        for (int t = 1; t <= 30; t++) {
            r.frames.add(new CombatFrame(t, 64, 0, 0, 0, t));
            if (t > 10) r.targetFrames.add(new CombatFrame(t, 64, 3, 0, 0, t));
        }
        r.attacks.add(new AttackEvent(11, 7, 11, 64, 3, "Bob"));
        return new SpecSession(null, r, "tok");
    }

    @Test
    void speedsPauseResumeAndFinish() {
        SpecSession s = session();
        assertEquals(1, s.advanceFrame().tick);
        assertEquals(2, s.advanceFrame().tick);
        // At 0.5x, tick 3 comes back on two calls in a row while currentFrame moves from 2 to 3.
        s.setPlaybackSpeed(0.5);
        assertEquals(3, s.advanceFrame().tick);
        assertEquals(2, s.currentFrame);
        assertEquals(3, s.advanceFrame().tick);
        assertEquals(3, s.currentFrame);
        s.setPlaybackSpeed(2.0);
        // At 2x each call skips a frame: 5, then 7.
        assertEquals(5, s.advanceFrame().tick);
        assertEquals(7, s.advanceFrame().tick);
        // Paused calls return the same frame, and currentFrame stays at 7.
        s.pause();
        assertEquals(8, s.advanceFrame().tick);
        assertEquals(8, s.advanceFrame().tick);
        assertEquals(7, s.currentFrame);
        s.setPlaybackSpeed(1.0);
        // Setting a speed after the pause resumes playback, first repeating tick 8.
        assertEquals(8, s.advanceFrame().tick);
        assertEquals(9, s.advanceFrame().tick);
        for (int t = 10; t <= 30; t++) {
            assertFalse(s.isFinished());
            assertEquals(t, s.advanceFrame().tick);
        }
        assertTrue(s.isFinished());
        assertNull(s.advanceFrame());
    }

    @Test
    void targetFramesAndAttacksMatchTheFrameTick() {
        SpecSession s = session();
        for (int i = 0; i < 5; i++) s.advanceFrame();
        // Attacks and target frames are matched to the exact tick of the current frame: none at
        // tick 5, both at 11, and at 15 only the target frame.
        assertNull(s.getTargetFrameAtCurrentTick());
        assertNull(s.getAttackAtCurrentTick());
        for (int i = 5; i < 11; i++) s.advanceFrame();
        assertEquals(11, s.getAttackAtCurrentTick().tick);
        assertEquals(11, s.getTargetFrameAtCurrentTick().tick);
        for (int i = 11; i < 15; i++) s.advanceFrame();
        assertNull(s.getAttackAtCurrentTick());
        assertEquals(15, s.getTargetFrameAtCurrentTick().tick);
    }
}
