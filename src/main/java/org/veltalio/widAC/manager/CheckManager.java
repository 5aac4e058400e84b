/*
 * Keeps a per-player data map keyed by UUID and owns a single aim check, forwarding attacks, ticks
 * and rotations to it. The record and language setters store their value and also pass it to the
 * check if the check already exists. The remote client is only handed over inside
 * initializeChecks, so it must be set before that call. initializeChecks creates the check,
 * applies the config, and schedules a repeating reset of every player's data.
 */
package org.veltalio.widAC.manager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.veltalio.widAC.check.combat.AimMLCheck;
import org.veltalio.widAC.data.PlayerData;
import org.veltalio.widAC.lang.LangManager;
import org.veltalio.widAC.license.RemoteMLClient;
import org.veltalio.widAC.main;
import org.veltalio.widAC.record.RecordManager;

public class CheckManager {

    private final main plugin;
    private final Map<UUID, PlayerData> playerDataMap = new ConcurrentHashMap<>();

    /**
     * This stays null until initializeChecks runs, which is why the methods below guard against
     * null.
     */
    private AimMLCheck aimMLCheck;
    private RemoteMLClient remoteMLClient;
    private RecordManager recordManager;
    private LangManager langManager;

    private boolean resetVlOnQuit = true;
    private int vlResetSeconds = 120;

    public CheckManager(main plugin) {
        this.plugin = plugin;
    }

    public void setRemoteMLClient(RemoteMLClient client) {
        this.remoteMLClient = client;
    }

    public void setRecordManager(RecordManager rm) {
        this.recordManager = rm;
        if (aimMLCheck != null) aimMLCheck.setRecordManager(rm);
    }

    public void setLangManager(LangManager lm) {
        this.langManager = lm;
        if (aimMLCheck != null)
            aimMLCheck.setLangManager(lm);
    }

    public void initializeChecks() {
        this.aimMLCheck = new AimMLCheck();
        this.aimMLCheck.setRemoteMLClient(remoteMLClient);
        if (recordManager != null) aimMLCheck.setRecordManager(recordManager);
        if (langManager != null)  aimMLCheck.setLangManager(langManager);
        applyConfig(plugin.getConfig());

        // applyConfig has already run at this point, so the configured interval is used rather
        // than the field default. For example, 120 seconds becomes 2400 ticks, used as both the
        // delay and the period. A value of zero or less schedules nothing, and reloadConfig does
        // not reschedule.
        if (vlResetSeconds > 0) {
            long ticks = vlResetSeconds * 20L;
            Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                for (PlayerData pd : playerDataMap.values()) pd.resetAll();
            }, ticks, ticks);
        }
    }

    private void applyConfig(FileConfiguration cfg) {
        String prefix     = cfg.getString("widac.prefix", "&8[&cWidAC&8]");
        int maxWarnings   = cfg.getInt("alerts.max-warnings", 5);
        String punishment = cfg.getString("alerts.punishment", "KICK");

        aimMLCheck.setCheaterThreshold(cfg.getDouble("checks.aim-ml.cheater-threshold", 0.7));
        boolean debugMode = cfg.getBoolean("checks.aim-ml.debug", false);
        aimMLCheck.setDebugMode(debugMode);
        plugin.getLogger().info("[WidAC] AimML debug modu: " + (debugMode ? "ACIK" : "KAPALI"));
        aimMLCheck.setMaxWarnings(maxWarnings);
        aimMLCheck.setPunishment(punishment);
        aimMLCheck.setPrefix(prefix);

        resetVlOnQuit = cfg.getBoolean("alerts.reset-vl-on-quit", true);
        vlResetSeconds = cfg.getInt("alerts.vl-reset-seconds", 120);
    }

    public void reloadConfig(FileConfiguration cfg) {
        // Before initializeChecks the check is null, so a reload does nothing.
        if (aimMLCheck == null) return;
        applyConfig(cfg);
    }

    public void onPlayerQuit(UUID uuid) {
        // Data is reset first only when configured, but the entry is removed either way, so a
        // rejoining player gets fresh PlayerData from getOrCreate.
        if (resetVlOnQuit) {
            PlayerData data = playerDataMap.get(uuid);
            if (data != null) data.resetAll();
        }
        playerDataMap.remove(uuid);
    }

    public PlayerData getOrCreate(UUID uuid) {
        // computeIfAbsent on the concurrent map is atomic, so concurrent first calls from packet
        // and event handlers share one instance.
        return playerDataMap.computeIfAbsent(uuid, k -> new PlayerData());
    }

    public void runChecks(Player player, Entity target, PlayerData data) {
        if (aimMLCheck != null) aimMLCheck.onAttack(player, target, data);
    }

    public void tickPlayer(Player player) {
        PlayerData data = getOrCreate(player.getUniqueId());
        if (aimMLCheck != null) aimMLCheck.onTick(player, data);
    }

    /**
     * This is called from the packet listener and creates data on demand, so rotations that arrive
     * before any attack are still stored. The timestamp is the wall-clock time at handling.
     */
    public void handleRotation(Player player, float yaw, float pitch) {
        PlayerData data = getOrCreate(player.getUniqueId());
        data.recordPacketTimestamp(System.currentTimeMillis());
        data.updateRotation(yaw, pitch);
    }

    /**
     * Unlike onPlayerQuit, this removes the entry without resetting it first.
     */
    public void removePlayer(UUID uuid) {
        playerDataMap.remove(uuid);
    }
}
