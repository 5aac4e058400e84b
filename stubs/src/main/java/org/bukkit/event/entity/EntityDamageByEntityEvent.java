// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityDamageByEntityEvent): a melee hit.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityDamageByEntityEvent extends Event implements Cancellable {
    private final Entity damager, entity;
    private boolean cancelled;

    /**
     * The damage argument is dropped here, unlike Bukkit's event, which keeps it for getDamage.
     */
    public EntityDamageByEntityEvent(Entity damager, Entity damagee, double damage) {
        this.damager = damager;
        this.entity = damagee;
    }

    public Entity getDamager() { return damager; }
    public Entity getEntity() { return entity; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
