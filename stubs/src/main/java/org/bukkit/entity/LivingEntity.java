// Stand-in for the Bukkit API (org.bukkit.entity.LivingEntity).
package org.bukkit.entity;

import org.bukkit.Location;

public interface LivingEntity extends Entity {
    /** The location at eye height. */
    Location getEyeLocation();
    boolean isSwimming();
    boolean isGliding();
}
