/*
 * Runs combat replays for viewing players. startSpec checks a CombatRecord, spawns two
 * FakePlayerNPCs for every online player, and stores a SpecSession and the NPC pair under the
 * viewer's UUID. It then teleports the viewer and replaces their inventory with control items. A
 * scheduled pass asks each session for its next frame and moves the NPCs to match. stopSpec,
 * stopAll and the offline check inside tick remove the map entries and the NPCs. stopSpec and
 * stopAll also write back the saved inventory. All three maps are keyed by viewer UUID, and tick
 * skips a session whose NPC pair is missing.
 */
package org.veltalio.widAC.spec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.veltalio.widAC.record.AttackEvent;
import org.veltalio.widAC.record.CombatFrame;
import org.veltalio.widAC.record.CombatRecord;

/**
 * Tüm aktif spectator oturumlarını yöneten merkez sınıf.
 *
 * NPC mimarisi:
 *  - spawnedNPCs[0] = şüpheli karakter (recorded player) — kayıttan oynatılır
 *  - spawnedNPCs[1] = hedef karakter (attacked player)   — pozisyon bilgisi kayıttan gelir
 *
 * NPC'ler:
 * - Tab list'te görünür (PlayerInfoUpdate ADD_PLAYER)
 * - Şüpheli NPC parlatılır (glowing)
 * - Name tag: [S] isim (şüpheli), [T] isim (hedef)
 *
 * Oynatma her sunucu tick'inde bir adım ilerler.
 */
public class SpecManager {

    private final JavaPlugin plugin;

    // İzleyici UUID → Oturum
    private final Map<UUID, SpecSession> sessions = new ConcurrentHashMap<>();

    // İzleyici UUID → Kaydedilmiş envanter (restore için)
    private final Map<UUID, ItemStack[]> savedInventories = new HashMap<>();

    // İzleyici UUID → [FakePlayerNPC(şüpheli), FakePlayerNPC(hedef)]
    private final Map<UUID, FakePlayerNPC[]> spawnedNPCs = new ConcurrentHashMap<>();

    public SpecManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // The Bukkit scheduler runs tick on the main thread every server tick, starting one tick
        // after construction.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    // ── Spec başlat/durdur ───────────────────────────────────────────────────

    public boolean startSpec(Player viewer, CombatRecord record, String specToken) {
        // An existing session is ended first, even when the new record then fails validation.
        // Ending it also restores the old inventory before saveAndGiveSpecItems saves a fresh
        // copy. Without this, the saved copy would be overwritten with the previous session's
        // control items.
        if (sessions.containsKey(viewer.getUniqueId())) stopSpec(viewer);
        if (record == null) {
            viewer.sendMessage("§c§l[WidAC] §7Kayıt alınamadı.");
            return false;
        }
        // A record with no frames is refused, because both the suspect's spawn point and the
        // viewer's teleport come from frames.get(0).
        if (record.frames == null || record.frames.isEmpty()) {
            viewer.sendMessage("§c§l[WidAC] §7Bu kayıtta frame verisi yok.");
            return false;
        }

        CombatFrame firstFrame = record.frames.get(0);
        Location spawnLoc = new Location(viewer.getWorld(),
            firstFrame.x, firstFrame.y, firstFrame.z, firstFrame.yaw, firstFrame.pitch);

        // ── Hedef başlangıç konumu ────────────────────────────────────────────
        Location opponentLoc;
        if (record.targetFrames != null && !record.targetFrames.isEmpty()) {
            // Öncelik 1: gerçek hedef frame verisi
            CombatFrame tf = record.targetFrames.get(0);
            opponentLoc = new Location(viewer.getWorld(), tf.x, tf.y, tf.z, tf.yaw, tf.pitch);
        } else if (record.attacks != null && !record.attacks.isEmpty()) {
            // Öncelik 2: ilk saldırı noktası (fallback)
            AttackEvent fa = record.attacks.get(0);
            // This Location has yaw and pitch 0, because the attack supplies only coordinates.
            opponentLoc = new Location(viewer.getWorld(), fa.targetX, fa.targetY, fa.targetZ);
        } else {
            // Öncelik 3: şüpheliden 3 blok ötede (son çare)
            opponentLoc = spawnLoc.clone().add(3, 0, 0);
        }

        // The target name comes only from the first attack. With no attacks the NPC is named
        // "[T]Target".
        String targetName = (record.attacks != null && !record.attacks.isEmpty())
            ? record.attacks.get(0).targetName : "Target";

        // ── NPC'leri oluştur ve göster ────────────────────────────────────────
        FakePlayerNPC suspectNPC  = new FakePlayerNPC(plugin,  "[S]" + record.playerName);
        FakePlayerNPC opponentNPC = new FakePlayerNPC(plugin,  "[T]" + targetName);

        // The NPCs are shown to everyone online at this moment, not only the viewer. Players who
        // join later get no spawn packet, while tick, stopSpec and stopAll send updates and
        // removals to whoever is online at their own time.
        Collection<? extends Player> online = Bukkit.getOnlinePlayers();
        suspectNPC.spawnFor(online,  spawnLoc);
        // sendGlowing sets the NPC's glowing field, so every metadata update that tick sends for
        // the suspect keeps bit 0x40. The target NPC never glows.
        suspectNPC.sendGlowing(online);           // şüpheliyi parlat
        opponentNPC.spawnFor(online, opponentLoc);
        // Index 0 is the suspect and index 1 the target; tick reads them by these positions.
        spawnedNPCs.put(viewer.getUniqueId(), new FakePlayerNPC[]{ suspectNPC, opponentNPC });

        // ── Oturum oluştur ────────────────────────────────────────────────────
        SpecSession session = new SpecSession(viewer.getUniqueId(), record, specToken);
        sessions.put(viewer.getUniqueId(), session);

        // ── İzleyiciyi ışınla ─────────────────────────────────────────────────
        // Şüpheliden yatayda 3 blok uzağa, 1.5 blok yukarıya, hafif aşağı bakacak şekilde
        double yawRad = Math.toRadians(firstFrame.yaw + 180);
        // Worked numbers: yaw 0 gives yawRad = π, so tpX = x and tpZ = z + 3. Yaw 90 gives sin =
        // -1 and cos ≈ 0, so tpX = x - 3 and tpZ = z. The viewer keeps the suspect's yaw, and
        // pitch 15 tilts the view downward.
        double tpX = firstFrame.x + Math.sin(yawRad) * 3;
        double tpZ = firstFrame.z - Math.cos(yawRad) * 3;
        Location viewerTp = new Location(viewer.getWorld(),
            tpX, firstFrame.y + 1.5, tpZ, firstFrame.yaw, 15f);
        viewer.teleport(viewerTp);

        // ── Item'ları ver ─────────────────────────────────────────────────────
        saveAndGiveSpecItems(viewer, record.recordId);

        viewer.sendMessage("§a§l[WidAC] §e--- WidAC Spec ---");
        // triggerConfidence is scaled by 100 and printed with one decimal, so 0.873 becomes 87.3%.
        viewer.sendMessage("§7Oyuncu: §e" + record.playerName + " §7| Güven: §c" +
            String.format("%.1f%%", record.triggerConfidence * 100.0));
        viewer.sendMessage("§7Şüpheli kare: §e" + record.frames.size() +
                           " §7| Hedef kare: §e" + (record.targetFrames != null ? record.targetFrames.size() : 0));
        viewer.sendMessage("§7Parıltılı = §cŞüpheli §7| Diğer = §7Hedef");
        viewer.sendMessage("§7Slot 0-2: Karar §8| §7Slot 3-8: Hız kontrolü");
        return true;
    }

    public void stopSpec(Player viewer) {
        sessions.remove(viewer.getUniqueId());

        // Once the pair is out of the map, tick can no longer find or move it.
        FakePlayerNPC[] npcs = spawnedNPCs.remove(viewer.getUniqueId());
        if (npcs != null) {
            Collection<? extends Player> online = Bukkit.getOnlinePlayers();
            for (FakePlayerNPC npc : npcs)
                if (npc != null) npc.removeFor(online);
        }

        // This also runs when there was no session. restoreInventory then finds no saved copy and
        // clears the viewer's inventory.
        restoreInventory(viewer);
        viewer.sendMessage("§a§l[WidAC] §7Spec oturumu kapatıldı.");
    }

    public void stopAll() {
        Collection<? extends Player> online = Bukkit.getOnlinePlayers();
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (UUID viewerUuid : new ArrayList<>(sessions.keySet())) {
            Player viewer = Bukkit.getPlayer(viewerUuid);
            sessions.remove(viewerUuid);
            FakePlayerNPC[] npcs = spawnedNPCs.remove(viewerUuid);
            if (npcs != null)
                for (FakePlayerNPC npc : npcs)
                    if (npc != null) npc.removeFor(online);
            // NPCs are removed for offline viewers too, but only online viewers get their
            // inventory restored. An offline viewer's saved copy stays in savedInventories.
            if (viewer != null && viewer.isOnline()) restoreInventory(viewer);
        }
    }

    // ── Ana tick döngüsü ─────────────────────────────────────────────────────

    private void tick() {
        // Iterates over a snapshot copy, so removals made during the pass do not disturb the loop.
        for (Map.Entry<UUID, SpecSession> entry : new HashMap<>(sessions).entrySet()) {
            UUID viewerUuid = entry.getKey();
            SpecSession session = entry.getValue();

            Player viewer = Bukkit.getPlayer(viewerUuid);
            // For a viewer who has left, the session and NPCs are removed here, but the saved
            // inventory is left untouched.
            if (viewer == null || !viewer.isOnline()) {
                sessions.remove(viewerUuid);
                FakePlayerNPC[] npcs = spawnedNPCs.remove(viewerUuid);
                if (npcs != null) for (FakePlayerNPC npc : npcs)
                    if (npc != null) npc.removeFor(Bukkit.getOnlinePlayers());
                continue;
            }

            // Bitmiş oturum ilerletilmez
            if (session.isFinished()) continue;

            // A finished session is skipped above, and its NPCs stay visible at their last
            // position until stopSpec or stopAll.
            FakePlayerNPC[] npcs = spawnedNPCs.get(viewerUuid);
            if (npcs == null) continue;
            FakePlayerNPC suspectNPC  = npcs[0];
            FakePlayerNPC opponentNPC = npcs[1];
            // Updates go to all players online at this tick.
            Collection<? extends Player> viewers = Bukkit.getOnlinePlayers();

            // ── Şüpheli karakteri güncelle ────────────────────────────────────
            CombatFrame frame = session.advanceFrame();
            // advanceFrame runs once per tick for each session, before both current-tick lookups
            // below. A null frame leaves the suspect where it is for this tick.
            if (frame != null && suspectNPC != null && suspectNPC.isSpawned()) {
                suspectNPC.moveTo(viewers, new Location(viewer.getWorld(),
                    frame.x, frame.y, frame.z, frame.yaw, frame.pitch));
                suspectNPC.sendEntityMetadata(viewers, frame.onGround,
                    frame.isSprinting, frame.isCrouching, frame.isSwimming, frame.isGliding);
                AttackEvent atk = session.getAttackAtCurrentTick();
                // The arm swing plays only on ticks where the session reports an attack.
                if (atk != null) suspectNPC.playArmSwing(viewers);
            }

            // ── Hedef karakteri güncelle ──────────────────────────────────────
            if (opponentNPC != null && opponentNPC.isSpawned()) {
                // When target frames exist, the target NPC follows them, including pose and flags.
                // Otherwise it only jumps to the attack's target coordinates on attack ticks and
                // stays put between them.
                CombatFrame targetFrame = session.getTargetFrameAtCurrentTick();
                if (targetFrame != null) {
                    // Kayıtlı hedef verisinden güncelle
                    opponentNPC.moveTo(viewers, new Location(viewer.getWorld(),
                        targetFrame.x, targetFrame.y, targetFrame.z,
                        targetFrame.yaw, targetFrame.pitch));
                    opponentNPC.sendEntityMetadata(viewers, targetFrame.onGround,
                        targetFrame.isSprinting, targetFrame.isCrouching,
                        targetFrame.isSwimming, targetFrame.isGliding);
                } else {
                    // Hedef verisi yoksa saldırı noktasına taşı
                    AttackEvent attack = session.getAttackAtCurrentTick();
                    if (attack != null) {
                        // Yaw and pitch are 0 here as well, since only coordinates are given.
                        opponentNPC.moveTo(viewers, new Location(viewer.getWorld(),
                            attack.targetX, attack.targetY, attack.targetZ));
                    }
                }
            }
        }
    }

    // ── Item yönetimi ────────────────────────────────────────────────────────

    private void saveAndGiveSpecItems(Player viewer, String recordId) {
        // The contents array is cloned before the clear, and restoreInventory later writes this
        // copy back.
        savedInventories.put(viewer.getUniqueId(), viewer.getInventory().getContents().clone());
        viewer.getInventory().clear();

        // Slot 0 — HİLE İŞARETLE (kırmızı boya)
        ItemStack cheatItem = new ItemStack(Material.RED_DYE);
        ItemMeta cheatMeta  = cheatItem.getItemMeta();
        // getItemMeta can return null. In that case the item keeps no name or lore but is still
        // placed.
        if (cheatMeta != null) {
            cheatMeta.setDisplayName("§c§lHİLE");
            cheatMeta.setLore(Arrays.asList(
                "§7Sağ tıkla: Hileci olarak işaretle",
                "§8Kayıt: §e" + recordId
            ));
            cheatItem.setItemMeta(cheatMeta);
        }
        // Slots 0 to 2 hold the decision items, and each one's lore carries recordId. Slots 3 to 8
        // hold the speed and pause items.
        viewer.getInventory().setItem(0, cheatItem);

        // Slot 1 — HİLE DEĞİL (zümrüt)
        ItemStack legitItem = new ItemStack(Material.EMERALD);
        ItemMeta legitMeta  = legitItem.getItemMeta();
        if (legitMeta != null) {
            legitMeta.setDisplayName("§a§lHİLE DEĞİL");
            legitMeta.setLore(Arrays.asList(
                "§7Sağ tıkla: Temiz olarak işaretle",
                "§8Kayıt: §e" + recordId
            ));
            legitItem.setItemMeta(legitMeta);
        }
        viewer.getInventory().setItem(1, legitItem);

        // Slot 2 — KARARSIZIM (bariyer)
        ItemStack undecidedItem = new ItemStack(Material.BARRIER);
        ItemMeta undecidedMeta  = undecidedItem.getItemMeta();
        if (undecidedMeta != null) {
            undecidedMeta.setDisplayName("§e§lKARARSIZIM");
            undecidedMeta.setLore(Arrays.asList(
                "§7Sağ tıkla: Oturumu kapat",
                "§7Etiket gönderilmez",
                "§8Kayıt: §e" + recordId
            ));
            undecidedItem.setItemMeta(undecidedMeta);
        }
        viewer.getInventory().setItem(2, undecidedItem);

        // Slot 3-8 — Oynatma hızı ve duraklatma kontrolleri
        viewer.getInventory().setItem(3, makeSpeedItem(Material.BLUE_DYE,    "§9⏪ §fx0.25",  "§7Yavaşlat: §90.25x hız",    "§8Sağ tıkla"));
        // The pause item sits in slot 6, between the three slower speeds and the two faster ones.
        viewer.getInventory().setItem(4, makeSpeedItem(Material.CYAN_DYE,    "§b⏪ §fx0.50",  "§7Yavaşlat: §b0.50x hız",    "§8Sağ tıkla"));
        viewer.getInventory().setItem(5, makeSpeedItem(Material.LIGHT_BLUE_DYE, "§3⏪ §fx0.75", "§7Yavaşlat: §30.75x hız",    "§8Sağ tıkla"));
        viewer.getInventory().setItem(6, makeSpeedItem(Material.RED_CONCRETE, "§c⏸ §fDURDUR",  "§7Oynatmayı durdur / devam et","§8Sağ tıkla"));
        viewer.getInventory().setItem(7, makeSpeedItem(Material.ORANGE_DYE,  "§6⏩ §fx1.50",  "§7Hızlandır: §61.50x hız",   "§8Sağ tıkla"));
        viewer.getInventory().setItem(8, makeSpeedItem(Material.YELLOW_DYE,  "§e⏩ §fx2.00",  "§7Hızlandır: §e2.00x hız",   "§8Sağ tıkla"));
    }

    /**
     * Builds one control item with the given display name and lore lines. If getItemMeta returns
     * null, the bare item is returned.
     */
    private ItemStack makeSpeedItem(Material mat, String name, String... loreLines) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(Arrays.asList(loreLines));
            item.setItemMeta(meta);
        }
        return item;
    }

    private void restoreInventory(Player viewer) {
        // Removing the entry means a second call finds nothing and clears the inventory instead.
        ItemStack[] saved = savedInventories.remove(viewer.getUniqueId());
        if (saved != null) viewer.getInventory().setContents(saved);
        else viewer.getInventory().clear();
    }

    public SpecSession getSession(UUID viewerUuid) {
        return sessions.get(viewerUuid);
    }

    public boolean hasSession(UUID viewerUuid) {
        return sessions.containsKey(viewerUuid);
    }

    /**
     * Removes only the session entry. The NPC pair and saved inventory stay, and tick stops
     * updating those NPCs because it loops over sessions.
     */
    public void removeSession(UUID viewerUuid) {
        sessions.remove(viewerUuid);
    }
}
