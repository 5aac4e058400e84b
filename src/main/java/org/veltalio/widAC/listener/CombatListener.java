/*
 * Feeds player melee hits into the anticheat. For each damage event whose damager is a player, it
 * stores the target's entity id on that player's data, runs the checks through the check manager,
 * and then passes the hit to the record manager if one has been set. When a player quits, it hands
 * the player's id to the check manager so that player's stored data is dropped.
 */
package org.veltalio.widAC.listener;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.veltalio.widAC.data.PlayerData;
import org.veltalio.widAC.main;
import org.veltalio.widAC.manager.CheckManager;
import org.veltalio.widAC.record.RecordManager;

public class CombatListener implements Listener {

    private final main plugin;
    private final CheckManager checkManager;
    private RecordManager recordManager;

    public CombatListener(main plugin, CheckManager checkManager) {
        this.plugin = plugin;
        this.checkManager = checkManager;
    }

    public void setRecordManager(RecordManager recordManager) {
        this.recordManager = recordManager;
    }

    /**
     * MONITOR priority with ignoreCancelled false means this handler runs after the other
     * priorities and still counts hits that other plugins cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player)) return;

        Player attacker = (Player) event.getDamager();
        Entity target = event.getEntity();

        PlayerData data = checkManager.getOrCreate(attacker.getUniqueId());
        data.recordAttack(target.getEntityId());

        checkManager.runChecks(attacker, target, data);

        // Kayıt sistemi
        if (recordManager != null) {
            recordManager.onAttack(attacker, target);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        checkManager.onPlayerQuit(event.getPlayer().getUniqueId());
    }
}
