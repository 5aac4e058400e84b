/*
 * Shows a player-shaped entity that exists only on the client side, by sending PacketEvents
 * packets to each given online viewer instead of creating a server entity. spawnFor adds a
 * tab-list profile, spawns the entity and turns its head. The move, metadata, glow and arm-swing
 * methods then address it through the entityId and npcUuid fixed at construction. removeFor
 * destroys the entity and drops the tab entry. The spawned flag gates moveTo and removeFor, and
 * the glowing flag carries the glow bit into later metadata updates. Send failures are caught per
 * packet: tab-add, spawn, teleport and destroy failures are logged through the plugin logger, and
 * the rest are dropped.
 */
package org.veltalio.widAC.spec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.veltalio.libs.packetevents.PacketEvents;
import org.veltalio.libs.packetevents.protocol.entity.data.EntityData;
import org.veltalio.libs.packetevents.protocol.entity.data.EntityDataTypes;
import org.veltalio.libs.packetevents.protocol.entity.pose.EntityPose;
import org.veltalio.libs.packetevents.protocol.entity.type.EntityTypes;
import org.veltalio.libs.packetevents.protocol.player.GameMode;
import org.veltalio.libs.packetevents.protocol.player.UserProfile;
import org.veltalio.libs.packetevents.util.Vector3d;
import org.veltalio.libs.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import org.veltalio.libs.packetevents.wrapper.play.server.WrapperPlayServerEntityAnimation;
import org.veltalio.libs.packetevents.wrapper.play.server.WrapperPlayServerEntityHeadLook;
import org.veltalio.libs.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import org.veltalio.libs.packetevents.wrapper.play.server.WrapperPlayServerEntityRotation;
import org.veltalio.libs.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import org.veltalio.libs.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import org.veltalio.libs.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import org.veltalio.libs.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

/**
 * Yalnızca paketlerle gösterilen sahte oyuncu karakteri.
 * Paketler sadece verilen izleyicilere gönderilir.
 *
 * WrapperPlayServerSpawnEntity ile oyuncu entity spawn eder ve tab list'e eklenir.
 */
public class FakePlayerNPC {

    /**
     * Shared by every instance. Each constructor call takes the next value with getAndIncrement,
     * starting at 200000, so no two instances get the same entity id.
     */
    private static final AtomicInteger ID_COUNTER = new AtomicInteger(200000);

    private final JavaPlugin plugin;
    private final int entityId;
    private final UUID npcUuid;
    private final String npcName;
    /**
     * Set by spawnFor and cleared by removeFor. moveTo and removeFor send nothing while it is
     * false.
     */
    private boolean spawned = false;
    /**
     * Once sendGlowing has run, every later sendEntityMetadata keeps bit 0x40 set.
     */
    private boolean glowing = false;

    public FakePlayerNPC(JavaPlugin plugin) {
        // The suffix is read with get() before the delegated constructor increments the counter,
        // so it normally matches this NPC's own id: a counter at 200042 gives the name NPC_42 and
        // entityId 200042. That match fails if another thread takes an id in between.
        this(plugin, "NPC_" + (ID_COUNTER.get() % 1000));
    }

    public FakePlayerNPC(JavaPlugin plugin, String name) {
        this.plugin   = plugin;
        this.entityId = ID_COUNTER.getAndIncrement();
        this.npcUuid  = UUID.randomUUID();
        // Names longer than 16 characters are cut to their first 16. For example, "[S]" plus a
        // 14-letter player name is 17 characters and loses its last letter.
        this.npcName  = name.length() > 16 ? name.substring(0, 16) : name;
    }

    // ── Spawn ───────────────────────────────────────────────────────────────

    /**
     * NPC'yi verilen viewer'lara gösterir.
     * viewers: NPC'yi görecek oyuncular
     * loc: başlangıç konumu
     */
    public void spawnFor(Collection<? extends Player> viewers, Location loc) {
        // The flag is set before the loop, so it becomes true even when viewers is empty or nobody
        // in it is online.
        spawned = true;
        for (Player v : viewers) {
            if (!v.isOnline()) continue;
            // The tab-list entry goes first so the client already has a profile for npcUuid when
            // the spawn packet names that UUID. The head-look packet then lines the head up with
            // the body yaw.
            sendTabAdd(v);
            sendSpawn(v, loc);
            sendHeadRot(v, loc.getYaw());
        }
    }

    /** Tek viewer'a göster */
    public void spawnFor(Player viewer, Location loc) {
        spawnFor(Collections.singletonList(viewer), loc);
    }

    // ── Hareket ─────────────────────────────────────────────────────────────

    public void moveTo(Collection<? extends Player> viewers, Location loc) {
        // Calls made before spawnFor, or after removeFor, send nothing.
        if (!spawned) return;
        for (Player v : viewers) {
            if (!v.isOnline()) continue;
            // Each location becomes three packets: an absolute teleport with onGround fixed to
            // true, a head-look with the yaw, and a body rotation with yaw and pitch.
            sendTeleport(v, loc);
            sendHeadRot(v, loc.getYaw());
            sendBodyRot(v, loc.getYaw(), loc.getPitch());
        }
    }

    public void moveTo(Player viewer, Location loc) {
        moveTo(Collections.singletonList(viewer), loc);
    }

    // ── Despawn ──────────────────────────────────────────────────────────────

    public void removeFor(Collection<? extends Player> viewers) {
        if (!spawned) return;
        for (Player v : viewers) {
            if (!v.isOnline()) continue;
            sendDestroy(v);
            sendTabRemove(v);
        }
        // The flag is cleared after one call, whichever viewers were passed. Removing the NPC for
        // only some players therefore makes later moveTo and removeFor calls do nothing for all of
        // them until spawnFor runs again.
        spawned = false;
    }

    public void removeFor(Player viewer) {
        removeFor(Collections.singletonList(viewer));
    }

    // ── Metadata: animasyon durumu ───────────────────────────────────────────

    /**
     * Klipte o frame'deki animasyon durumunu NPC'ye uygular.
     * EntityMetadata paketi: pose (yüzme, bükülme, uçma) + sneaking + sprinting
     */
    public void sendEntityMetadata(Collection<? extends Player> viewers,
                                    boolean onGround, boolean isSprinting,
                                    boolean isCrouching, boolean isSwimming,
                                    boolean isGliding) {
        // Byte flags: sneaking=bit1(0x02), sprinting=bit3(0x08), swimming=bit4(0x10),
        //             glowing=bit6(0x40), elytra flying=bit7(0x80)
        byte flags = 0;
        // Example: crouching plus sprinting gives 0x02 | 0x08 = 0x0A, or 0x4A with glow on. Index
        // 0 is sent as one whole byte, so any bit not set here is cleared on the client.
        if (isCrouching) flags |= 0x02;
        if (isSprinting) flags |= 0x08;
        if (isSwimming)  flags |= 0x10;
        if (isGliding)   flags |= (byte) 0x80;
        // OR-ing in the glow bit keeps the effect from sendGlowing alive, because this packet
        // rewrites the entire flags byte.
        if (glowing)     flags |= 0x40;

        // Entity pose: SWIMMING, FALL_FLYING, CROUCHING veya STANDING
        EntityPose pose;
        // Only one pose can be sent, so swimming wins over gliding and gliding wins over
        // crouching. A frame that is both crouching and gliding shows FALL_FLYING, while its flags
        // byte still carries 0x02 and 0x80.
        if      (isSwimming)  pose = EntityPose.SWIMMING;
        else if (isGliding)   pose = EntityPose.FALL_FLYING;
        else if (isCrouching) pose = EntityPose.CROUCHING;
        else                  pose = EntityPose.STANDING;

        List<EntityData> data = new ArrayList<>();
        // Metadata index 0 carries the flags byte and index 6 carries the pose.
        data.add(new EntityData(0, EntityDataTypes.BYTE, flags));
        data.add(new EntityData(6, EntityDataTypes.ENTITY_POSE, pose));

        // One packet object is built and sent to every online viewer. An exception for one viewer
        // is swallowed, so the remaining viewers still receive it.
        WrapperPlayServerEntityMetadata pkt = new WrapperPlayServerEntityMetadata(entityId, data);
        for (Player v : viewers) {
            if (!v.isOnline()) continue;
            try { PacketEvents.getAPI().getPlayerManager().sendPacket(v, pkt); }
            catch (Exception ignored) {}
        }
    }

    /**
     * NPC'yi parlatır (glowing effect).
     * Viewer şüpheliyi net görebilsin diye.
     */
    public void sendGlowing(Collection<? extends Player> viewers) {
        // The field is set first so that metadata updates sent afterwards keep the glow bit.
        glowing = true;
        List<EntityData> data = new ArrayList<>();
        // Sends only 0x40, so any sneaking, sprinting, swimming or gliding bits on the client are
        // cleared until the next sendEntityMetadata.
        data.add(new EntityData(0, EntityDataTypes.BYTE, (byte) 0x40)); // bit6 = glowing
        WrapperPlayServerEntityMetadata pkt = new WrapperPlayServerEntityMetadata(entityId, data);
        for (Player v : viewers) {
            if (!v.isOnline()) continue;
            try { PacketEvents.getAPI().getPlayerManager().sendPacket(v, pkt); }
            catch (Exception ignored) {}
        }
    }

    /**
     * Kol sallama animasyonu — saldırı event'inde çağrılabilir.
     */
    public void playArmSwing(Collection<? extends Player> viewers) {
        // Like the metadata and glow packets, this is sent without checking spawned.
        WrapperPlayServerEntityAnimation pkt = new WrapperPlayServerEntityAnimation(
                entityId, WrapperPlayServerEntityAnimation.EntityAnimationType.SWING_MAIN_ARM);
        for (Player v : viewers) {
            if (!v.isOnline()) continue;
            try { PacketEvents.getAPI().getPlayerManager().sendPacket(v, pkt); }
            catch (Exception ignored) {}
        }
    }

    // ── Paket gönderim yardımcıları ──────────────────────────────────────────

    private void sendTabAdd(Player viewer) {
        try {
            UserProfile profile = new UserProfile(npcUuid, npcName);
            // One entry is built from npcUuid and npcName, marked listed, with latency 0 and
            // SURVIVAL, and null for the last two fields. The three actions tell the client which
            // of those fields to apply.
            EnumSet<WrapperPlayServerPlayerInfoUpdate.Action> actions = EnumSet.of(
                    WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER,
                    WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED,
                    WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_GAME_MODE);
            WrapperPlayServerPlayerInfoUpdate.PlayerInfo entry =
                new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(
                    profile, true, 0, GameMode.SURVIVAL, null, null);
            WrapperPlayServerPlayerInfoUpdate pkt =
                new WrapperPlayServerPlayerInfoUpdate(actions, Collections.singletonList(entry));
            PacketEvents.getAPI().getPlayerManager().sendPacket(viewer, pkt);
        } catch (Exception e) {
            // Only the exception message is logged. The caller then sends the spawn packet anyway.
            plugin.getLogger().warning("[WidAC NPC] tabAdd: " + e.getMessage());
        }
    }

    private void sendTabRemove(Player viewer) {
        try {
            // Removal is keyed by npcUuid alone, the same UUID given to the profile in sendTabAdd.
            WrapperPlayServerPlayerInfoRemove pkt =
                new WrapperPlayServerPlayerInfoRemove(Collections.singletonList(npcUuid));
            PacketEvents.getAPI().getPlayerManager().sendPacket(viewer, pkt);
        } catch (Exception ignored) {}
    }

    /**
     * Spawns at the location's exact coordinates. The location's yaw is used for both body yaw and
     * head yaw, and the same npcUuid as the tab entry ties the entity to that profile.
     */
    private void sendSpawn(Player viewer, Location loc) {
        try {
            // PLAYER için objectData=0, velocity=Optional.empty()
            WrapperPlayServerSpawnEntity pkt = new WrapperPlayServerSpawnEntity(
                entityId,
                Optional.of(npcUuid),
                EntityTypes.PLAYER,
                new Vector3d(loc.getX(), loc.getY(), loc.getZ()),
                loc.getPitch(),
                loc.getYaw(),
                loc.getYaw(),          // headYaw
                0,                     // data (player için 0)
                Optional.empty()       // velocity
            );
            PacketEvents.getAPI().getPlayerManager().sendPacket(viewer, pkt);
        } catch (Exception e) {
            plugin.getLogger().warning("[WidAC NPC] spawn: " + e.getMessage());
        }
    }

    private void sendTeleport(Player viewer, Location loc) {
        try {
            // Coordinates are absolute, so no previous position has to be tracked between moves.
            WrapperPlayServerEntityTeleport pkt = new WrapperPlayServerEntityTeleport(
                entityId,
                new Vector3d(loc.getX(), loc.getY(), loc.getZ()),
                loc.getYaw(),
                loc.getPitch(),
                true  // onGround
            );
            PacketEvents.getAPI().getPlayerManager().sendPacket(viewer, pkt);
        } catch (Exception e) {
            plugin.getLogger().warning("[WidAC NPC] teleport failed: " + e.getMessage());
        }
    }

    private void sendHeadRot(Player viewer, float yaw) {
        try {
            WrapperPlayServerEntityHeadLook pkt =
                new WrapperPlayServerEntityHeadLook(entityId, yaw);
            PacketEvents.getAPI().getPlayerManager().sendPacket(viewer, pkt);
        } catch (Exception ignored) {}
    }

    private void sendBodyRot(Player viewer, float yaw, float pitch) {
        try {
            WrapperPlayServerEntityRotation pkt =
                new WrapperPlayServerEntityRotation(entityId, yaw, pitch, true);
            PacketEvents.getAPI().getPlayerManager().sendPacket(viewer, pkt);
        } catch (Exception ignored) {}
    }

    private void sendDestroy(Player viewer) {
        try {
            WrapperPlayServerDestroyEntities pkt =
                new WrapperPlayServerDestroyEntities(entityId);
            PacketEvents.getAPI().getPlayerManager().sendPacket(viewer, pkt);
        } catch (Exception e) {
            plugin.getLogger().warning("[WidAC NPC] destroy: " + e.getMessage());
        }
    }

    public int    getEntityId() { return entityId; }
    public boolean isSpawned()  { return spawned; }
}
