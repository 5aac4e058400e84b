/*
 * Starts WidAC without a licence and checks the results: lang.yml is created, the refusal is
 * reported, the licence stays inactive and PacketEvents is never initialised. It then checks that
 * tab completion offers only reload and alerts, and that non-op players are refused.
 */
package org.veltalio.widAC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.veltalio.libs.packetevents.PacketEvents;

class StartTest {

    @Test
    void startsWithTheLicenceRefusedAndProtectionOff(@TempDir Path root) throws Exception {
        try (Harness h = Harness.start(root)) {
            assertTrue(Files.exists(h.data.resolve("lang.yml")));
            assertTrue(h.out().contains("[WidAI] licence refused: " + Harness.KEY));
            assertTrue(h.out().contains("License Invalid!"));
            assertFalse(h.plugin.isLicenseActive());
            assertEquals(null, PacketEvents.getAPI());

            h.run("widac reload", "join Steve op", "as Steve widac reload", "as Steve widac alerts",
                    "join Bob", "as Bob widac reload", "tab widac ");
            // Three invalid-licence replies in all, while Bob's reload gets the permission refusal
            // instead.
            assertEquals(3, h.count("License is still invalid"));
            assertTrue(h.out().contains("[to Steve] §c|  ✘  §eLicense Invalid!"));
            assertTrue(h.out().contains("[to Bob] §8[§cWidAC§8] §cYetkiniz yok."));
            assertTrue(h.out().contains("[tab] reload, alerts"));
        }
    }
}
