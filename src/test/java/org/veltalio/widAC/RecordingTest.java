/*
 * Checks when WidAC starts a combat recording, how it saves and uploads it, and when it keeps
 * nothing. The helpers build on each other: trigger places a player at x -3 facing Bob and makes
 * him hit with a chosen yaw; record waits for the recording to start and then lands a series of
 * hits; id and ticks read the record id from the log and the tick numbers from the uploaded JSON.
 */
package org.veltalio.widAC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import widai.WidAIServer;

class RecordingTest {

    // Bob at x 0 is the target; attacker a stands at x -3, yaw -90 aims straight at him.
    static Harness start(Path root) throws Exception {
        Harness h = Harness.start(root, "cheater-threshold: 1.1").licensed();
        h.run("join Bob");
        return h;
    }

    static void trigger(Harness h, String a, int yaw) throws Exception {
        h.run("join " + a, "move " + a + " -3 64 0");
        // Twenty-two looks alternate between yaw and yaw + 1, then a final look back at yaw comes
        // before the hit.
        for (int i = 0; i < 22; i++) h.run("look " + a + " " + (yaw + i % 2) + " 0");
        h.run("look " + a + " " + yaw + " 0", "hit " + a + " Bob");
    }

    static void record(Harness h, String a, int hits, int gap) throws Exception {
        // Yaw -75 is 15 degrees off the straight line at -90; the test expects a recording to
        // start at 50% confidence for it.
        trigger(h, a, -75);
        assertTrue(h.await("Kayıt başladı: " + a + " (confidence=50.0%)", 60), h.out());
        for (int i = 0; i < hits; i++) {
            h.run("hit " + a + " Bob");
            h.ticks(gap);
        }
    }

    static String id(Harness h) {
        // Takes the first stored record in the output, so a test calling this must have stored
        // only one.
        Matcher m = Pattern.compile("\\[WidAI] record (\\S+) stored").matcher(h.out());
        assertTrue(m.find(), h.out());
        return m.group(1);
    }

    static long[] ticks(JsonObject r, String key) {
        return r.getAsJsonArray(key).asList().stream()
                .mapToLong(e -> e.getAsJsonObject().get("tick").getAsLong()).toArray();
    }

    @Test
    void halfScoreRecordsEachTickAndTenIdleSecondsSaveAndUpload(@TempDir Path root) throws Exception {
        try (Harness h = start(root)) {
            record(h, "Steve", 10, 3);
            long t0 = System.currentTimeMillis();
            assertTrue(h.await("Record uploaded and deleted locally: Steve_", 300), h.out());
            assertTrue(System.currentTimeMillis() - t0 >= 9000);
            String id = id(h);
            assertFalse(Files.exists(h.data.resolve("records/" + id + ".json")));
            JsonObject r = JsonParser.parseString(Files.readString(root.resolve("widai/records/" + id + ".json")))
                    .getAsJsonObject();
            assertEquals(0.5, r.get("triggerConfidence").getAsDouble(), 1e-3);
            long[] at = ticks(r, "attacks"), fr = ticks(r, "frames"), tf = ticks(r, "targetFrames");
            assertEquals(10, at.length);
            // Ten hits three ticks apart span 27 ticks, so one frame per tick gives about 27 to 28
            // frames; the bound under 40 and the range checks show that frames stop at the last
            // hit instead of running through the idle time.
            assertTrue(fr.length >= 27 && fr.length < 40, "" + fr.length);
            assertTrue(tf.length >= 27, "" + tf.length);
            for (long t : fr) assertTrue(t >= at[0] && t <= at[9]);
            for (long t : tf) assertTrue(t >= at[0] && t <= at[9]);
        }
    }

    @Test
    void leftoverRecordIsSentByTheSweepOnceWidAIIsBack(@TempDir Path root) throws Exception {
        try (Harness h = start(root)) {
            record(h, "Steve", 10, 3);
            int port = h.widai.getPort();
            h.widai.stop();
            h.run("quit Steve");
            assertTrue(h.await("Kayıt kaydedildi: Steve_", 20), h.out());
            Path dir = h.data.resolve("records");
            // The first sweep within these 6000 ticks runs while WidAI is down, fails, and must
            // leave the file in place.
            h.ticks(6000);
            assertTrue(h.await("Fallback upload: 0 gonderildi, 1 basarisiz", 40), h.out());
            assertEquals(1, Files.list(dir).count());
            // WidAI restarts on the same port with the same storage folder, so a later sweep can
            // reach it.
            WidAIServer back = new WidAIServer(port, root.resolve("widai"), 1000, 100, 50);
            back.start();
            h.ticks(72000);
            assertTrue(h.await("Fallback upload: 1 gonderildi, 0 basarisiz", 40), h.out());
            back.stop();
            String id = id(h);
            assertTrue(h.out().contains("Record uploaded and deleted locally: " + id + ".json"));
            assertEquals(0, Files.list(dir).count());
            assertTrue(Files.exists(root.resolve("widai/records/" + id + ".json")));
        }
    }

    @Test
    void lowScoreFewHitsOrFewFramesUpToTheLastHitRecordNothing(@TempDir Path root) throws Exception {
        try (Harness h = start(root)) {
            trigger(h, "Dan", -65);
            // Yaw -65, 25 degrees off, scores 0.1667 and must not start a recording.
            assertTrue(h.await("analyze Dan: 1 aim angles, confidence 0.1667", 60), h.out());
            assertFalse(h.await("Kayıt başladı: Dan", 10));
            // Nine hits is one fewer than the ten that record in the other tests, so nothing is
            // kept on quit.
            record(h, "Alex", 9, 3);
            h.run("quit Alex");
            // Ten hits one tick apart span only 9 ticks, too few frames up to the last hit, and
            // the 40 extra ticks add none.
            record(h, "Carl", 10, 1);
            h.ticks(40);
            h.run("quit Carl");
            assertFalse(h.await("Kayıt kaydedildi", 10));
            assertEquals(0, h.count("[WidAI] record"));
            assertEquals(0, Files.list(h.data.resolve("records")).count());
        }
    }
}
