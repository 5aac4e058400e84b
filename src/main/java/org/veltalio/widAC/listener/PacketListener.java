/*
 * Builds and starts the packet library in its constructor, then reads incoming rotation packets
 * from players. Yaw and pitch from both rotation-only and position-plus-rotation packets go to the
 * check manager. When the plugin's watch manager is watching that player, the change in angle
 * since the previous packet is also sent as raw data. The previous angles are kept per player in a
 * concurrent map keyed by player id, and terminate() is the matching shutdown of the library.
 */
package org.veltalio.widAC.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.veltalio.libs.packetevents.PacketEvents;
import org.veltalio.libs.packetevents.event.PacketListenerAbstract;
import org.veltalio.libs.packetevents.event.PacketListenerPriority;
import org.veltalio.libs.packetevents.event.PacketReceiveEvent;
import org.veltalio.libs.packetevents.factory.spigot.SpigotPacketEventsBuilder;
import org.veltalio.libs.packetevents.protocol.packettype.PacketType;
import org.veltalio.libs.packetevents.wrapper.play.client.WrapperPlayClientPlayerPositionAndRotation;
import org.veltalio.libs.packetevents.wrapper.play.client.WrapperPlayClientPlayerRotation;
import org.veltalio.widAC.main;
import org.veltalio.widAC.manager.CheckManager;
import org.veltalio.widAC.watch.WatchManager;

public class PacketListener extends PacketListenerAbstract {

    private final CheckManager checkManager;
    private final JavaPlugin plugin;

    // İzleme modu için son açı tutma
    private final Map<UUID, float[]> lastAngles = new ConcurrentHashMap<>();

    public PacketListener(JavaPlugin plugin, CheckManager checkManager) {
        super(PacketListenerPriority.NORMAL);
        this.plugin = plugin;
        this.checkManager = checkManager;

        // PacketEvents API'sini başlat
        PacketEvents.setAPI(SpigotPacketEventsBuilder.build(plugin));
        PacketEvents.getAPI().load();
        // Bu listener'ı event manager'a kaydet
        PacketEvents.getAPI().getEventManager().registerListener(this);
        PacketEvents.getAPI().init();
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;

        Player player = (Player) event.getPlayer();

        try {
            // NaN marks that no rotation was read, which skips the watch block below for every
            // other packet type.
            float yaw = Float.NaN;
            float pitch = Float.NaN;

            // Oyuncu bakış paketi
            if (event.getPacketType() == PacketType.Play.Client.PLAYER_ROTATION) {
                WrapperPlayClientPlayerRotation wrapper = new WrapperPlayClientPlayerRotation(event);
                yaw = wrapper.getYaw();
                pitch = wrapper.getPitch();
                checkManager.handleRotation(player, yaw, pitch);
            } else if (event.getPacketType() == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION) {
                WrapperPlayClientPlayerPositionAndRotation wrapper = new WrapperPlayClientPlayerPositionAndRotation(event);
                yaw = wrapper.getYaw();
                pitch = wrapper.getPitch();
                checkManager.handleRotation(player, yaw, pitch);
            }

            // ── İzleme modu: bağımsız ham veri akışı ─────────────────────────
            if (!Float.isNaN(yaw) && plugin instanceof main) {
                WatchManager wm =
                        ((main) plugin).getWatchManager();
                if (wm != null && wm.isWatching(player.getName())) {
                    float[] prev = lastAngles.get(player.getUniqueId());
                    // With no stored previous angle both deltas are 0. For example, previous (10,
                    // 5) and new (13, 9) give deltas 3 and 4 and an aimAngle of 5.
                    double yawDelta   = prev != null ? yaw   - prev[0] : 0;
                    double pitchDelta = prev != null ? pitch - prev[1] : 0;
                    double aimAngle   = Math.sqrt(yawDelta * yawDelta + pitchDelta * pitchDelta);
                    wm.addRotationData(player.getName(), yawDelta, pitchDelta, yaw, pitch, aimAngle);
                }
                lastAngles.put(player.getUniqueId(), new float[]{yaw, pitch});
            }
        } catch (Exception ignored) {
            // Paket ayrıştırma hatasını sessizce geç
        }
    }

    /**
     * PacketEvents API'sini sonlandır
     */
    public static void terminate() {
        // Any exception from shutting down the library is discarded.
        try {
            PacketEvents.getAPI().terminate();
        } catch (Exception ignored) {}
    }
}
