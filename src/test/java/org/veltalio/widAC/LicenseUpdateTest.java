/*
 * Runs the plug-in through the test Harness, each test in a fresh temporary root, to check three
 * things: licence retries on reload, the update notice and the download from the autoupdate
 * folder, and how LicenseManager treats signed server answers. Tests edit config.yml or lang.yml
 * in place with edit, run console or player commands, and assert on the captured output and on
 * files.
 */
package org.veltalio.widAC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Random;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.veltalio.widAC.license.LicenseManager;

class LicenseUpdateTest {

    /**
     * Plain text substitution over the whole file, so every occurrence is replaced; when from is
     * absent the file is rewritten unchanged and only later assertions notice.
     */
    static void edit(Path file, String from, String to) throws Exception {
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    @Test
    void reloadRereadsConfigAndLanguageAndRetriesLicence(@TempDir Path root) throws Exception {
        try (Harness h = Harness.start(root)) {
            edit(h.data.resolve("lang.yml"), "License is still invalid", "Lisans hala gecersiz");
            edit(h.data.resolve("config.yml"), Harness.KEY, "OTHER-KEY");
            h.run("widac reload", "join Steve op", "as Steve widac reload");
            // Two refusals for the new key, one for the console reload and one for Steve's, show
            // that each reload re-reads config.yml and asks WidAI again.
            assertEquals(2, h.count("[WidAI] licence refused: OTHER-KEY"));
            // Three lines must carry the edited message, one of them sent to Steve, which shows
            // lang.yml was re-read.
            assertEquals(3, h.count("§c[WidAC] Lisans hala gecersiz"));
            assertTrue(h.out().contains("[to Steve] §c[WidAC] Lisans hala gecersiz"));
            assertEquals(0, h.count("License is still invalid"));
            assertFalse(h.plugin.isLicenseActive());
        }
    }

    @Test
    void updateNoticeDownloadAndRefusals(@TempDir Path root) throws Exception {
        // The 100,000 seeded random bytes are the same on every run; 100,000 / 1024 = 97.66, which
        // the progress line checked below shows as 97.7 KB.
        Path jar = Files.createDirectories(root.resolve("widai/autoupdate")).resolve("WidAC-2.0.jar");
        byte[] bytes = new byte[100_000];
        new Random(1).nextBytes(bytes);
        Files.write(jar, bytes);
        try (Harness h = Harness.start(root)) {
            String notice = "A new plugin update is available";
            // No notice after 39 ticks plus a 300 ms pause for background work, yet one must
            // arrive within the next await, so it comes only after tick 39.
            h.ticks(39);
            Thread.sleep(300);
            assertEquals(0, h.count(notice));
            assertTrue(h.await(notice, 40));

            h.run("join Steve op", "as Steve widac update");
            assertTrue(h.out().contains("[to Steve] §8[§cWidAC§8] §cThis command can only be used from the server console."));
            assertEquals(0, h.count("Checking for update"));

            h.run("widac update");
            assertTrue(h.await("Update complete. Please restart the server.", 100), h.out());
            Path got = root.resolve("plugins/WidAC-2.0.jar");
            // mismatch gives -1 only for identical content, so the downloaded jar must match the
            // source byte for byte.
            assertEquals(-1, Files.mismatch(jar, got));
            assertFalse(Files.exists(root.resolve("plugins/WidAC-2.0.jar.downloading")));
            assertTrue(h.count("[WidAC] [====================] 100% (97.7 KB / 97.7 KB)") > 0);
            assertTrue(h.count("Downloading update: WidAC-2.0.jar") > 0);
            assertEquals(0, h.count("Old JAR"));

            Files.delete(jar);
            h.run("widac update");
            assertTrue(h.await("No update found. No JAR in the autoupdate/ folder.", 100));
            assertEquals(2, h.count("Checking for update"));
        }
    }

    @Test
    void licenceManagerRejectsForgedForeignUnreachableAndEmpty(@TempDir Path root) throws Exception {
        try (Harness h = Harness.start(root)) {
            LicenseManager lm = new LicenseManager(h.plugin);
            // The real key still gets a verifiable answer whose payload says valid false, so
            // decryptAndVerify returns the payload rather than null.
            String body = lm.post("/api/license/verify", "{\"licenseCode\":\"" + Harness.KEY + "\"}");
            assertTrue(lm.decryptAndVerify(body).contains("\"valid\":false"));
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            byte[] sig = Base64.getDecoder().decode(o.get("sig").getAsString());
            // Flipping one bit of the signature's last byte must make verification fail.
            sig[sig.length - 1] ^= 1;
            o.addProperty("sig", Base64.getEncoder().encodeToString(sig));
            assertNull(lm.decryptAndVerify(o.toString()));
            assertNull(lm.decryptAndVerify(lm.post("/api/license/verify", "{\"licenseCode\":\"OTHER\"}")));
            assertNull(lm.post("/api/nothing", "{}"));

            // With an empty key, verify fails without contacting WidAI: the count of [WidAI] lines
            // is unchanged across the reload.
            edit(h.data.resolve("config.yml"), Harness.KEY, "");
            long asked = h.count("[WidAI]");
            h.run("widac reload");
            assertFalse(lm.verify());
            assertEquals(asked, h.count("[WidAI]"));
            assertEquals(1, h.count("License is still invalid"));

            h.widai.stop();
            edit(h.data.resolve("config.yml"), "license-key: ''", "license-key: 'K'");
            h.plugin.reloadConfig();
            assertNull(lm.post("/api/license/verify", "{\"licenseCode\":\"K\"}"));
            assertFalse(lm.verify());
        }
    }
}
