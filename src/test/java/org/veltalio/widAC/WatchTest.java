/*
 * Checks that watch toggles per watcher and passes only the watched player's rotation changes to
 * those watching.
 */
package org.veltalio.widAC;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WatchTest {

    @Test
    void watchSendsEachRotationToItsWatchersUntilToggledOff(@TempDir Path root) throws Exception {
        try (Harness h = Harness.start(root).licensed()) {
            h.run("join Admin op", "join Steve", "join Bob", "as Bob widac watch Steve", "as Admin widac watch Steve",
                    "look Steve 10 5", "look Steve 13 9", "look Bob 20 20",
                    "as Admin widac watch Steve", "look Steve 30 30");
            assertTrue(h.out().contains("[to Bob] §8[§cWidAC§8] §cYetkiniz yok."));
            assertTrue(h.out().contains("[to Admin] §8[§cWidAC§8] §7İzleme §abaşladı§7: §eSteve"));
            // From (10, 5) to (13, 9): ΔYaw 3, ΔPitch 4, and Aim 5, the length of that step, since
            // 3² + 4² = 5².
            assertTrue(h.out().contains("[to Admin] §8[§cWidAC§8] §eSteve §7ΔYaw: §f3.00 §7ΔPitch: §f4.00"
                    + " §7Yaw: §f13.00 §7Pitch: §f9.00 §7Aim: §f5.00"));
            assertTrue(h.out().contains("[to Admin] §8[§cWidAC§8] §7İzleme §cdurduruldu§7: §eSteve"));
            // Only Steve's two looks while watched are reported; Bob's look and the look after the
            // toggle are not.
            assertEquals(2, h.count("§7ΔYaw: "));
        }
    }
}
