/*
 * Base for anti-cheat checks: subclasses override whichever of the four event hooks they need, and
 * the rest stay empty, then call flag when they detect something. flag adds violation level to the
 * player's PlayerData under this check's name, then alerts the console and every online operator
 * unless the per-check cooldown held in PlayerData holds the alert back. Flags are dropped
 * entirely when the player's last attack is more than 60 seconds old.
 */
package org.veltalio.widAC.check;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.veltalio.widAC.data.PlayerData;

public abstract class Check {
    private final String name;
    private final String description;
    private boolean enabled = true;
    /**
     * Minimum gap in milliseconds between alerts for one check, passed to PlayerData.canAlert;
     * violation level still grows while alerts are held back.
     */
    private long alertCooldownMs = 2000L;

    public Check(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public void onAttack(Player player, Entity target, PlayerData data) {}

    public void onTick(Player player, PlayerData data) {}

    public void onRotation(Player player, float yaw, float pitch, PlayerData data) {}

    public void onBlockStateChange(Player player, boolean blocking, PlayerData data) {}

    protected void flag(Player player, PlayerData data, double vlIncrease, String details) {
        // Only flag if the player attacked within the last minute
        if (System.currentTimeMillis() - data.getLastAttackTime() > 60000) return;

        double newVL = data.addVL(name, vlIncrease);
        if (data.canAlert(name, alertCooldownMs)) {
            alert(player, newVL, details);
        }
    }

    /**
     * Builds the message once and sends the same text to the console and to each online operator.
     */
    private void alert(Player player, double vl, String details) {
        String message = String.format("§c§l[WidAC] §e%s §7failed §c%s §7(§f%s§7) §8VL: §c%.1f",
                player.getName(), name, details, vl);

        Bukkit.getConsoleSender().sendMessage(message);
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.isOp()) {
                online.sendMessage(message);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAlertCooldownMs(long cooldownMs) {
        this.alertCooldownMs = cooldownMs;
    }

    public long getAlertCooldownMs() {
        return alertCooldownMs;
    }
}
