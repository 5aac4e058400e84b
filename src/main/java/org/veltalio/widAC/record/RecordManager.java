/*
 * Records combat sessions for players. startRecording opens one record per player UUID or, if one
 * is already open, merges the new feature vectors into it. onAttack logs each hit and remembers
 * the latest target. A timer running every server tick samples the player and that target into
 * frames. A session ends when the player goes offline or ten seconds pass after the last hit.
 * Finalizing drops short sessions, trims frames past the last hit and writes the record as JSON
 * off the main thread, then passes the file to the uploader if one is set.
 */
package org.veltalio.widAC.record;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class RecordManager {

    /**
     * This is wall-clock milliseconds, compared against the last attack time in tick.
     */
    private static final long IDLE_STOP_MS = 10000;

    private final JavaPlugin  plugin;
    private final Path        recordsDir;
    private final Gson        gson;

    private final Map<UUID, CombatRecord> activeRecordings = new ConcurrentHashMap<>();
    // Hedef frame'lerini kaydetmek için oyuncunun son hedefi saklanır.
    private final Map<UUID, Entity>       lastTargets      = new ConcurrentHashMap<>();

    /**
     * Incremented once per run of tick and used to stamp frames and attacks; the first frame gets
     * tick 1.
     */
    private long globalTick = 0;

    /**
     * While this is null, finished records are only written to disk.
     */
    private RecordUploader uploader = null;

    public void setUploader(RecordUploader uploader) {
        this.uploader = uploader;
    }

    public RecordManager(JavaPlugin plugin, Path dataFolder) {
        this.plugin     = plugin;
        this.recordsDir = dataFolder.resolve("records");
        this.gson       = new GsonBuilder().setPrettyPrinting().create();

        // If the directory cannot be created, the error is only printed and later saves will fail.
        try {
            Files.createDirectories(recordsDir);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The timer starts one tick after construction and then runs tick every server tick on the
        // main thread.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    public void startRecording(Player player, double confidence, List<double[]> featureVectors) {
        UUID uuid = player.getUniqueId();

        // A repeat trigger keeps the original confidence and start time and only appends the new
        // feature vectors.
        if (activeRecordings.containsKey(uuid)) {
            CombatRecord existing = activeRecordings.get(uuid);
            if (featureVectors != null) existing.featureVectors.addAll(featureVectors);
            return;
        }

        CombatRecord record = new CombatRecord(
            uuid, player.getName(), player.getWorld().getName(), confidence);
        if (featureVectors != null) record.featureVectors.addAll(featureVectors);

        activeRecordings.put(uuid, record);
        plugin.getLogger().info("[WidAC] Kayıt başladı: " + player.getName() +
            " (confidence=" + String.format("%.1f%%", confidence * 100) + ")");
    }

    public void onAttack(Player attacker, Entity target) {
        UUID         uuid   = attacker.getUniqueId();
        CombatRecord record = activeRecordings.get(uuid);
        // Hits are ignored unless a recording is already open, so the tracked target is also only
        // set while recording.
        if (record == null) return;

        // The newest hit replaces the tracked target, so target frames always follow the most
        // recent victim.
        lastTargets.put(uuid, target);

        String targetName = target instanceof Player
            ? ((Player) target).getName()
            : target.getType().name();

        AttackEvent attack = new AttackEvent(
            globalTick,
            target.getEntityId(),
            target.getLocation().getX(),
            target.getLocation().getY(),
            target.getLocation().getZ(),
            targetName
        );
        record.attacks.add(attack);
        // The hit time in milliseconds starts or resets the idle countdown checked in tick.
        record.updateLastAttackTime(System.currentTimeMillis());
    }

    public boolean isRecording(UUID uuid) {
        return activeRecordings.containsKey(uuid);
    }

    private void tick() {
        globalTick++;

        // The loop works on a copy because finalizeRecording removes entries from the live map
        // mid-loop.
        for (Map.Entry<UUID, CombatRecord> entry : new HashMap<>(activeRecordings).entrySet()) {
            UUID         uuid   = entry.getKey();
            CombatRecord record = entry.getValue();
            Player       player = Bukkit.getPlayer(uuid);

            // An offline player ends the session at once, whatever the idle time.
            if (player == null || !player.isOnline()) {
                lastTargets.remove(uuid);
                finalizeRecording(uuid, record);
                continue;
            }

            // Oyuncu pozisyonunu kaydet
            CombatFrame frame = new CombatFrame(
                player.getLocation().getX(),
                player.getLocation().getY(),
                player.getLocation().getZ(),
                player.getLocation().getYaw(),
                player.getLocation().getPitch(),
                globalTick,
                player.isOnGround(),
                player.isSprinting(),
                player.isSneaking(),
                player.isSwimming(),
                player.isGliding()
            );
            record.frames.add(frame);

            // A dead or absent target adds no target frame for this tick.
            Entity target = lastTargets.get(uuid);
            if (target != null && !target.isDead()) {
                // Non-player targets get all movement flags false.
                Player targetPlayer = target instanceof Player ? (Player) target : null;
                boolean tOnGround = targetPlayer != null && targetPlayer.isOnGround();
                boolean tSprinting = targetPlayer != null && targetPlayer.isSprinting();
                boolean tCrouching = targetPlayer != null && targetPlayer.isSneaking();
                boolean tSwimming = targetPlayer != null && targetPlayer.isSwimming();
                boolean tGliding = targetPlayer != null && targetPlayer.isGliding();
                CombatFrame targetFrame = new CombatFrame(target.getLocation().getX(), target.getLocation().getY(), target.getLocation().getZ(), target.getLocation().getYaw(), target.getLocation().getPitch(), globalTick, tOnGround, tSprinting, tCrouching, tSwimming, tGliding);
                record.targetFrames.add(targetFrame);
            }

            long lastAttack = record.getLastAttackTime();
            // With the last hit at 5000 ms, the session ends on the first tick where the time
            // reaches 15000 ms. A session with no hits never times out here.
            if (lastAttack > 0 && System.currentTimeMillis() - lastAttack >= IDLE_STOP_MS) {
                lastTargets.remove(uuid);
                finalizeRecording(uuid, record);
            }
        }
    }

    private void finalizeRecording(UUID uuid, CombatRecord record) {
        activeRecordings.remove(uuid);

        // Sessions with fewer than 10 hits are dropped without writing anything.
        if (record.attacks.size() < 10) return;

        // Son saldırıdan sonraki frame'leri temizle
        if (!record.attacks.isEmpty()) {
            // Frames stamped after the last hit are removed, which clears the up to ten-second
            // idle tail (about 200 ticks at 20 ticks per second).
            long lastAttackTick = record.attacks.get(record.attacks.size() - 1).tick;
            record.frames.removeIf(f -> f.tick > lastAttackTick);
            record.targetFrames.removeIf(f -> f.tick > lastAttackTick);
        }

        // At least 20 frames must remain up to the last hit.
        if (record.frames.size() < 20) return;

        // The record is already out of the active map, so nothing here changes it while it is
        // written asynchronously.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> saveRecord(record));
    }

    private void saveRecord(CombatRecord record) {
        try {
            Path file = recordsDir.resolve(record.recordId + ".json");
            Files.writeString(file, gson.toJson(record));
            plugin.getLogger().info("[WidAC] Kayıt kaydedildi: " + record.recordId + ".json");

            // The upload runs on the same async thread right after the write, and a successful
            // upload deletes the file.
            if (uploader != null) uploader.uploadSingle(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Path getRecordsDir() { return recordsDir; }
}
