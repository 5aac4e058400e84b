package org.veltalio.widAC.util;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public final class MathUtil {

    private MathUtil() {}

    /**
     * Degrees between where the player looks and the direction from its eyes to the target's eyes
     * (or the target's location when it has no eyes). 0 means the crosshair is on the target.
     */
    public static double angleTo(Player player, Entity target) {
        Location eye = player.getEyeLocation();
        Location to = target instanceof LivingEntity
                ? ((LivingEntity) target).getEyeLocation()
                : target.getLocation();
        return Math.toDegrees(eye.getDirection().angle(to.toVector().subtract(eye.toVector())));
    }
}
