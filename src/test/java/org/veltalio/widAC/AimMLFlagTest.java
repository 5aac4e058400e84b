/*
 * Runs the licensed plug-in through Harness commands to test AimML end to end. It covers the
 * rotation history existing only behind the licence, an aimed hit turned into alerts, VL, warnings
 * and placeholder values, the alerts toggle, and each punishment at the warning limit.
 */
package org.veltalio.widAC;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.clip.placeholderapi.PlaceholderAPI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.veltalio.widAC.data.PlayerData;

class AimMLFlagTest {

    /**
     * Alert text up to the threshold. Callers append the threshold in percent and the warning
     * counter, e.g. 65 §8(§f1§8/§f5§8) for 0.65 on the first of five warnings.
     */
    static final String ALERT = "§8[§cWidAC§8] §eSteve §7yakalandı §8| §7Skor: §c100 §8| §7Eşik: §6";

    static Harness lic(Path root, String... settings) throws Exception {
        // Protection starts without the network licence check. Admin joins as op and so receives
        // alerts.
        Harness h = Harness.start(root, settings).licensed();
        h.run("join Steve", "join Bob", "join Admin op");
        return h;
    }

    static PlayerData pd(Harness h, String name) {
        return h.plugin.getCheckManager().getOrCreate(h.server.player(name).getUniqueId());
    }

    // 20 rotations ending aimed at Bob (yaw -90), a hit, then real ticks until the n-th alert
    static void flag(Harness h, long n) throws Exception {
        // i % 2 alternates yaw between -91 for odd i and -90 for even i, so each sample turns 1°
        // and i = 20 ends at -90.
        for (int i = 1; i <= 20; i++) h.run("look Steve " + (-90 - i % 2) + " 0");
        h.run("hit Steve Bob");
        // The verdict comes back asynchronously. The loop runs up to 60 ticks 50 ms apart (about 3
        // s) and stops once n lines, counted over the whole output, hold the alert word.
        for (int i = 0; i < 60 && h.count("yakalandı") < n; i++) {
            h.ticks(1);
            Thread.sleep(50);
        }
        assertEquals(n, h.count("yakalandı"), h::out);
    }

    /**
     * Deltas from 0,0: yaw 10, then 10 → 350 taken the short way as 20, and pitch 5, then 25. The
     * move packet adds a 0,0 sample, and the last yaw stays 350, not -10.
     */
    @Test
    void rotationPacketsFillTheHistoryOnlyBehindTheLicence(@TempDir Path root) throws Exception {
        try (Harness h = Harness.start(root.resolve("off"))) {
            h.run("join Steve", "look Steve 10 5");
            assertEquals(0, pd(h, "Steve").getMlRotationHistoryCount());
        }
        try (Harness h = lic(root.resolve("on"))) {
            h.run("look Steve 10 5", "look Steve 350 -20", "move Steve 1 64 0");
            PlayerData d = pd(h, "Steve");
            assertEquals(3, d.getMlRotationHistoryCount());
            assertEquals(350f, d.getLastYaw());
            assertEquals(-20f, d.getLastPitch());
            assertArrayEquals(new float[] {10, 20, 0}, d.getMlYawDeltaHistory());
            assertArrayEquals(new float[] {5, 25, 0}, d.getMlPitchDeltaHistory());
        }
    }

    /**
     * One detection prints two alert lines, the console's and the op's, hence flag(h, 2). The
     * threshold 0.65 shows as 65, and the unknown %widac_x% stays as written.
     */
    @Test
    void aimedHitFlagsAndAlertsConsoleAndAdmins(@TempDir Path root) throws Exception {
        try (Harness h = lic(root, "cheater-threshold: 0.65")) {
            flag(h, 2);
            String alert = ALERT + "65 §8(§f1§8/§f5§8)";
            assertTrue(h.out().contains(alert), h::out);
            assertTrue(h.out().contains("[to Admin] " + alert));
            assertEquals(0, h.count("[to Bob]") + h.count("[to Steve]"));
            PlayerData d = pd(h, "Steve");
            assertEquals(8.0, d.getVL("AimML"));
            assertEquals(1, d.getWarningCount());
            assertEquals("100/65/1/5/%widac_x%", PlaceholderAPI.setPlaceholders(h.server.player("Steve"),
                    "%widac_score%/%widac_threshold%/%widac_warnings%/%widac_max_warnings%/%widac_x%"));
        }
    }

    @Test
    void alertsCommandTogglesTheAdminsAlerts(@TempDir Path root) throws Exception {
        try (Harness h = lic(root)) {
            // The console is refused as not a player, Bob lacks the permission, and the op's first
            // toggle turns alerts off.
            h.run("widac alerts", "as Bob widac alerts", "as Admin widac alerts");
            assertTrue(h.out().contains("§8[§cWidAC§8] §cBu komut sadece oyuncular için."));
            assertTrue(h.out().contains("[to Bob] §8[§cWidAC§8] §cYetkiniz yok."));
            assertTrue(h.out().contains("[to Admin] §8[§cWidAC§8] §7Uyarılar §ckapatıldı§7."));
            flag(h, 1);
            h.run("as Admin widac alerts");
            assertTrue(h.out().contains("[to Admin] §8[§aWidAC§8] §7Uyarılar §aaçıldı§7."));
            // The cumulative count of 3 is the console line from before, then the second
            // detection's console and op lines, at the default threshold shown as 70 and warning 2
            // of 5.
            flag(h, 3);
            assertEquals(1, h.count("[to Admin] " + ALERT));
            assertTrue(h.out().contains("[to Admin] " + ALERT + "70 §8(§f2§8/§f5§8)"));
        }
    }

    @Test
    void punishmentAtMaxWarnings(@TempDir Path root) throws Exception {
        String kick = "[kick Steve] §cWidAC Anti-Cheat tarafından ";
        for (String p : new String[] {"KICK", "BAN", "NONE"}) {
            // max-warnings 1 makes the first detection reach the limit, and threshold 1.0 still
            // flags a score of 100.
            try (Harness h = lic(root.resolve(p), "max-warnings: 1", "punishment: " + p, "cheater-threshold: 1.0")) {
                flag(h, 2);
                assertTrue(h.out().contains(ALERT + "100 §8(§f1§8/§f1§8)"), h::out);
                // Joining again shows the punishment: KICK lets Steve back in, BAN refuses him,
                // and NONE never removed him.
                h.run("join Steve");
                switch (p) {
                    case "KICK" -> {
                        assertEquals(1, h.count(kick + "sunucudan atıldınız."));
                        assertEquals(2, h.count("[server] Steve joined"));
                    }
                    case "BAN" -> {
                        assertEquals(1, h.count(kick + "yasaklandınız."));
                        assertTrue(h.out().contains("[server] Steve can't join: banned: §cWidAC Anti-Cheat tarafından yasaklandınız."));
                    }
                    default -> {
                        assertEquals(0, h.count("[kick"));
                        assertTrue(h.out().contains("[server] Steve is already online"));
                    }
                }
            }
        }
    }
}
