package org.veltalio.widAC.watch;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;

/**
 * İzleme modu: izlenen oyuncunun her rotasyon örneği, onu izleyenlere tek satır olarak gider.
 */
public class WatchManager {

    // İzlenen oyuncu adı (küçük harf) → izleyenler
    private final Map<String, Set<CommandSender>> watchers = new ConcurrentHashMap<>();

    /**
     * Starts watching name for watcher, or stops it when already watching. Returns true when the
     * watcher now watches.
     */
    public boolean toggle(CommandSender watcher, String name) {
        String key = name.toLowerCase(Locale.ROOT);
        Set<CommandSender> set = watchers.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
        if (set.remove(watcher)) {
            if (set.isEmpty()) watchers.remove(key);
            return false;
        }
        set.add(watcher);
        return true;
    }

    public boolean isWatching(String name) {
        return watchers.containsKey(name.toLowerCase(Locale.ROOT));
    }

    public void addRotationData(String name, double yawDelta, double pitchDelta,
                                double yaw, double pitch, double aimAngle) {
        Set<CommandSender> set = watchers.get(name.toLowerCase(Locale.ROOT));
        if (set == null) return;
        String line = String.format(
                "§8[§cWidAC§8] §e%s §7ΔYaw: §f%.2f §7ΔPitch: §f%.2f §7Yaw: §f%.2f §7Pitch: §f%.2f §7Aim: §f%.2f",
                name, yawDelta, pitchDelta, yaw, pitch, aimAngle);
        for (CommandSender watcher : set) watcher.sendMessage(line);
    }
}
