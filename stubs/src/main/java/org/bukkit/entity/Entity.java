// Stand-in for the Bukkit API (org.bukkit.entity.Entity).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    int getEntityId();
    UUID getUniqueId();
    /** A copy of the entity's location. */
    Location getLocation();
    EntityType getType();
    boolean isDead();
    World getWorld();
    boolean teleport(Location location);
    boolean isOnGround();
}
