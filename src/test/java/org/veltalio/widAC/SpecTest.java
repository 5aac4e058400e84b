/*
 * Tests the spectate-and-label flow. upload builds a fixed combat record and posts it straight to
 * WidAI to get a spec token; spec runs the spec command and polls until the expected line appears;
 * frame reads Admin's current playback frame. The slot given to the use command then drives speed,
 * pause and the verdict, and WidAI must store the verdict's label as a file.
 */
package org.veltalio.widAC;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.veltalio.widAC.record.AttackEvent;
import org.veltalio.widAC.record.CombatFrame;
import org.veltalio.widAC.record.CombatRecord;

class SpecTest {

    static String upload(Harness h, String id) throws Exception {
        CombatRecord r = new CombatRecord();
        r.recordId = id;
        r.playerName = "Cheater";
        // 200 suspect frames fixed at (10, 70, 5), target frames at (13, 70, 5) only from tick 11,
        // and a single attack on Victim at tick 11.
        for (int t = 1; t <= 200; t++) {
            r.frames.add(new CombatFrame(10, 70, 5, 0, 0, t));
            if (t > 10) r.targetFrames.add(new CombatFrame(13, 70, 5, 0, 0, t));
        }
        r.attacks.add(new AttackEvent(11, 7, 13, 70, 5, "Victim"));
        String body = "{\"licenseCode\":\"" + Harness.KEY + "\",\"filename\":\"" + id + ".json\",\"data\":"
                + new Gson().toJson(r) + "}";
        String answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + h.widai.getPort() + "/api/records/upload"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
        return JsonParser.parseString(answer).getAsJsonObject().get("specToken").getAsString();
    }

    static void spec(Harness h, String token, String expect) throws Exception {
        long n = h.count(expect);
        h.run("as Admin widac spec " + token);
        // Polls up to 100 single waits and stops as soon as the count rises above the value taken
        // before the command.
        for (int i = 0; i < 100 && h.count(expect) == n; i++) h.run("wait 1");
        assertTrue(h.count(expect) > n, expect);
    }

    static int frame(Harness h) {
        return h.plugin.getSpecManager().getSession(h.server.player("Admin").getUniqueId()).currentFrame;
    }

    @Test
    void replaysAndLabels(@TempDir Path root) throws Exception {
        try (Harness h = Harness.start(root).licensed()) {
            h.run("join Admin op", "join Steve");
            PlayerInventory inv = h.server.player("Admin").getInventory();
            // An item outside the hotbar must vanish while spectating and come back after the
            // verdict.
            inv.setItem(20, new ItemStack(Material.EMERALD));
            spec(h, upload(h, "R1"), "[to Admin] §7Oyuncu: §eCheater");
            // Admin is placed 1.5 above and 3 along z from the suspect's recorded spot at (10, 70,
            // 5).
            assertEquals(71.5, h.server.player("Admin").getLocation().getY(), 1e-9);
            assertEquals(8, h.server.player("Admin").getLocation().getZ(), 1e-9);
            for (int s = 0; s < 9; s++) assertNotNull(inv.getItem(s).getItemMeta().getDisplayName());
            assertNull(inv.getItem(20));
            assertTrue(h.await("[packet to Admin] WrapperPlayServerEntityAnimation", 40));
            // Both Admin and the other online player, Steve, must receive the spawn, name,
            // metadata and position packets.
            for (String n : new String[] {"[packet to Admin] ", "[packet to Steve] "})
                for (String p : new String[] {"SpawnEntity{", "[S]Cheater(", "[T]Victim(", "metadata=[0:BYTE=64",
                        "position=(10.0, 70.0, 5.0), yaw", "position=(13.0, 70.0, 5.0), yaw"})
                    assertTrue(h.server.output().stream().anyMatch(l -> l.startsWith(n) && l.contains(p)), n + p);
            // Slot 3 slows playback: four ticks now move just one frame, matching the 0.25x speed
            // message.
            h.run("use Admin 3");
            int frame = frame(h);
            h.ticks(4);
            assertEquals(++frame, frame(h));
            h.run("use Admin 6");
            h.ticks(10);
            assertEquals(frame, frame(h));
            assertTrue(h.out().contains("[to Admin] §9[WidAC] §7Hız: §90.25x"));
            assertTrue(h.out().contains("duraklatıldı"));
            h.run("use Admin 6");
            assertTrue(h.out().contains("devam ediyor"));
            // After resuming, four ticks move four frames, so playback is back at one frame per
            // tick rather than the 0.25x set before the pause.
            h.ticks(4);
            assertEquals(frame + 4, frame(h));

            // Slot 0 labels the record 1.0, slot 1 labels it 0.0, and slot 2 leaves it undecided
            // with no label file.
            h.run("use Admin 0");
            assertTrue(h.await("[WidAI] label 1.0 stored for record R1", 40));
            assertTrue(h.await("Etiket sunucuya kaydedildi", 10));
            assertTrue(Files.readString(root.resolve("widai/labels/R1.json")).contains("\"label\":1.0"));
            for (int s = 0; s < 9; s++) assertNull(inv.getItem(s));
            assertEquals(Material.EMERALD, inv.getItem(20).getType());

            spec(h, upload(h, "R2"), "Oyuncu: §eCheater");
            h.run("use Admin 1");
            assertTrue(h.await("[WidAI] label 0.0 stored for record R2", 40));

            spec(h, upload(h, "R3"), "Oyuncu: §eCheater");
            h.run("use Admin 2");
            assertTrue(h.out().contains("[to Admin] §e§l[WidAC] §7Karar verilmedi"));
            assertNull(inv.getItem(0));
            assertFalse(Files.exists(root.resolve("widai/labels/R3.json")));
        }
    }

    @Test
    void refusesAndReportsFailures(@TempDir Path root) throws Exception {
        try (Harness h = Harness.start(root).licensed()) {
            h.run("join Admin op", "join Bob", "widac spec X", "as Bob widac spec X");
            // The console line has no [to ...] prefix, so it is matched by the newline in front of
            // it.
            assertTrue(h.out().contains("\n§8[§cWidAC§8] §cBu komut sadece oyuncular için."));
            assertTrue(h.out().contains("[to Bob] §8[§cWidAC§8] §cYetkiniz yok."));
            spec(h, "nope", "[to Admin] §c§l[WidAC] §7Kayıt alınamadı.");
            spec(h, upload(h, "R4"), "Oyuncu: §eCheater");
            h.widai.stop();
            h.run("use Admin 0");
            assertTrue(h.await("[to Admin] §c[WidAC] §7Etiket gönderilemedi", 100));
        }
    }
}
