/*
 * Tests when the plug-in asks WidAI for a verdict and what it does with the answer. Each test runs
 * against a WidAIServer built with its own request limit per minute, player limit and evaluation
 * interval in ms, or with none. The tests cover the sample and rotation gates, the server-set
 * interval, the threshold boundary with debug lines, an unreachable server, the rate-limit pause,
 * a lost session and VL clearing.
 */
package org.veltalio.widAC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.veltalio.widAC.data.PlayerData;
import widai.WidAIServer;

class AimMLRulesTest {

    static PlayerData d(Harness h, String name) {
        return h.plugin.getCheckManager().getOrCreate(h.server.player(name).getUniqueId());
    }

    // n rotation packets, yaw alternating 0 / yaw, the last one at yaw
    static void aim(Harness h, String name, String yaw, int n) {
        while (n-- > 0) h.run("look " + name + " " + (n % 2 > 0 ? "0" : yaw) + " 0");
    }

    @Test
    void samplesAndRotationGateTheAsk(@TempDir Path root) throws Exception {
        try (Harness h = Harness.start(root, "debug: true").licensed()) {
            h.run("join Steve", "join Bob", "join Alex");
            aim(h, "Steve", "-90", 19);
            h.run("hit Steve Bob");
            // 19 samples are too few: the hit is not asked and the evaluation time stays 0. One
            // more look makes the next hit go through.
            assertEquals(0, d(h, "Steve").getLastMlEvaluationTime());
            h.run("look Steve -90 0", "hit Steve Bob");
            // Twenty samples that move only pitch, from 0 to 19, at yaw 0.
            for (int p = 0; p < 20; p++) h.run("look Alex 0 " + p);
            h.run("look Alex 4 0", "hit Alex Bob");
            // Yaw 4 after them is still not asked, but a look to yaw 5 is, and Alex's single
            // analyze line confirms one request.
            assertEquals(0, d(h, "Alex").getLastMlEvaluationTime());
            h.run("look Alex 5 0", "hit Alex Bob");
            assertTrue(h.await("§eSteve §7→", 20) && h.await("§eAlex §7→", 20));
            assertEquals(1, h.count("[WidAI] analyze Alex"));
        }
    }

    @Test
    void serverIntervalGatesLaterAsks(@TempDir Path root) throws Exception {
        // WidAI here answers with a 2000 ms evaluation interval.
        try (Harness h = Harness.start(root, new WidAIServer(0, root.resolve("widai"), 1000, 100, 2000)).licensed()) {
            h.run("join Steve", "join Bob");
            aim(h, "Steve", "-90", 20);
            h.run("hit Steve Bob");
            long t0 = d(h, "Steve").getLastMlEvaluationTime();
            assertTrue(h.await("analyze Steve", 20));
            // t0 is wall-clock ms, so the test sleeps instead of ticking. At t0 + 1000 the hit is
            // skipped and the time stays t0; at t0 + 2100 it is asked.
            Thread.sleep(Math.max(0, t0 + 1000 - System.currentTimeMillis()));
            h.run("hit Steve Bob");
            assertEquals(t0, d(h, "Steve").getLastMlEvaluationTime());
            Thread.sleep(Math.max(0, t0 + 2100 - System.currentTimeMillis()));
            h.run("hit Steve Bob");
            assertTrue(h.await("(§f2§8/§f5§8)", 20));
            assertEquals(2, h.count("[WidAI] analyze Steve"));
        }
    }

    @Test
    void thresholdEdgeAndDebugScoreLines(@TempDir Path root) throws Exception {
        try (Harness h = Harness.start(root, "cheater-threshold: 0.9", "debug: true").licensed()) {
            // Steve is op and gets the debug lines; Bob is not and gets none.
            h.run("join Steve op", "join Bob", "join Alex", "join Carl");
            // aim angles 3.003° → 0.8999, 3° → 0.9000 and 29.99° → 0.0003, sent as 3.0E-4
            aim(h, "Alex", "93.003", 20);
            aim(h, "Steve", "-87", 20);
            aim(h, "Carl", "119.99", 20);
            h.run("hit Alex Bob", "hit Steve Bob", "hit Carl Bob");
            assertTrue(h.await("§eAlex §7→", 20) && h.await("§eSteve §7yakalandı", 20) && h.await("§eCarl §7→", 20));
            h.run("wait 2");
            assertEquals(1, h.count("confidence 0.8999"));
            // 0.8999 is under 0.9, so Alex gains no VL, even though the debug line rounds 89.99%
            // to 90.0%. Steve's 0.9000 equals the threshold and flags for 8 VL, and Carl's 0.0003
            // prints as 0.0%.
            assertEquals(0.0, d(h, "Alex").getVL("AimML"));
            assertTrue(h.out().contains("§eCarl §7→ §fSkor: §c0.0%"), h::out);
            assertEquals(0.0, d(h, "Carl").getVL("AimML"));
            assertEquals(8.0, d(h, "Steve").getVL("AimML"));
            String dbg = "§7[WidAC Debug] §eAlex §7→ §fSkor: §c90.0% §8| §7Eşik: §690%";
            assertTrue(h.server.output().contains(dbg) && h.server.output().contains("[to Steve] " + dbg));
            assertEquals(0, h.count("[to Bob]"));
        }
    }

    @Test
    void unreachableServerWarnsOnceAndDebugSaysNoAnswer(@TempDir Path root) throws Exception {
        // With no WidAI, the URL points at a local port nothing listens on, so every ask fails.
        try (Harness h = Harness.start(root, (WidAIServer) null, "debug: true").licensed()) {
            h.run("join Steve op", "join Bob", "join Alex");
            aim(h, "Steve", "-90", 20);
            aim(h, "Alex", "90", 20);
            h.run("hit Steve Bob");
            assertTrue(h.await("Steve §8→ §cSunucu yanıt vermedi", 40));
            h.run("hit Alex Bob");
            assertTrue(h.await("[to Steve] §7[WidAC Debug] §eAlex §8→ §cSunucu yanıt vermedi", 40));
            // Two failed asks, each printed to the console and to op Steve, give 4 lines. The
            // connection warning appears once in the log and once in chat.
            assertEquals(4, h.count("Sunucu yanıt vermedi"));
            assertEquals(1, h.count("[WARNING] [WidAC] [WidAC] WidAI sunucusuna baglanamadi!"));
            assertEquals(1, h.count("§c[WidAC] §7WidAI sunucusuna bağlanılamadı!"));
        }
    }

    @Test
    void rateLimitPausesCountsDownAndResumes(@TempDir Path root) throws Exception {
        // Limits of one request per minute and 100 players, with a 50 ms interval.
        try (Harness h = Harness.start(root, new WidAIServer(0, root.resolve("widai"), 1, 100, 50)).licensed()) {
            // the stand-in's 60 s request window ends 3 s from now
            Field w = WidAIServer.class.getDeclaredField("windowStart");
            w.setAccessible(true);
            w.setLong(h.widai, System.currentTimeMillis() - 57_000);
            h.run("join Steve", "join Bob");
            aim(h, "Steve", "-90", 20);
            h.run("hit Steve Bob");
            assertTrue(h.await("analyze Steve", 20));
            Thread.sleep(200);
            // A second hit in the same window goes over the one-request limit. The limit notice
            // and the limits line print once, and the plug-in pauses with a countdown.
            h.run("hit Steve Bob");
            assertTrue(h.await("RATE LIMIT REACHED", 20));
            assertEquals(1, h.count("Request limit: 1 req/min | Player limit: 100"));
            assertTrue(h.await("[WidAC] WidAC paused. Resuming in ", 30));
            h.run("hit Steve Bob");
            // 2.3 s later the window has reset, so the next hit resumes the plug-in, which is
            // logged once, and brings warning 2 of 5.
            Thread.sleep(2300);
            h.run("hit Steve Bob");
            assertEquals(1, h.count("[WidAC] WidAC resumed."));
            assertTrue(h.await("(§f2§8/§f5§8)", 20));
            // Four hits yield three analyze lines, and the last ask carries 4 aim angles, one per
            // hit in this test.
            assertEquals(1, h.count("analyze Steve: 4 aim angles, confidence 1.0000"));
            assertEquals(3, h.count("[WidAI] analyze Steve"));
        }
    }

    @Test
    void noActiveSessionReverifiesAndRetriesOnce(@TempDir Path root) throws Exception {
        try (Harness h = Harness.start(root).licensed()) {
            int port = h.widai.getPort();
            h.widai.stop();
            // A fresh WidAI on the same port knows no session from the plug-in's earlier verify.
            WidAIServer fresh = new WidAIServer(port, root.resolve("widai"), 1000, 100, 50);
            fresh.start();
            try {
                h.run("join Steve", "join Bob");
                aim(h, "Steve", "-90", 20);
                h.run("hit Steve Bob");
                assertTrue(h.await("§eSteve §7yakalandı", 40));
                // The plug-in re-verifies once and retries the ask once. Two refusal lines for the
                // key are logged, yet the retried ask scores 1.0 on 1 aim angle and adds 8 VL.
                assertEquals(1, h.count("Session expired (server restarted), re-verifying..."));
                assertEquals(2, h.count("[WidAI] licence refused: " + Harness.KEY));
                assertEquals(1, h.count("[WidAI] analyze Steve: 1 aim angles, confidence 1.0000"));
                assertEquals(8.0, d(h, "Steve").getVL("AimML"));
            } finally {
                fresh.stop();
            }
        }
    }

    @Test
    void vlResetsOnTimerAndDataLeavesOnQuit(@TempDir Path root) throws Exception {
        try (Harness h = Harness.start(root, "vl-reset-seconds: 1", "reset-vl-on-quit: false").licensed()) {
            h.run("join Steve", "join Alex");
            for (String n : new String[] {"Steve", "Alex"}) {
                d(h, n).addVL("AimML", 8);
                d(h, n).incrementWarningCount();
            }
            // With reset-vl-on-quit false, quitting still drops Alex's data, so the rejoin starts
            // at 0 VL and 0 warnings.
            h.run("quit Alex", "join Alex");
            assertEquals(0.0, d(h, "Alex").getVL("AimML"));
            assertEquals(0, d(h, "Alex").getWarningCount());
            // At 20 ticks per second, the 1 s reset has not run after 19 ticks and runs on the
            // 20th, clearing both VL and warnings.
            h.ticks(19);
            assertEquals(8.0, d(h, "Steve").getVL("AimML"));
            h.ticks(1);
            assertEquals(0.0, d(h, "Steve").getVL("AimML"));
            assertEquals(0, d(h, "Steve").getWarningCount());
        }
    }
}
