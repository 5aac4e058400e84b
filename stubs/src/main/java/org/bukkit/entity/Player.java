// Stand-in for the Bukkit API (org.bukkit.entity.Player): only the members WidAC calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends LivingEntity, OfflinePlayer, CommandSender {
    void kickPlayer(String reason);
    PlayerInventory getInventory();
    boolean isSprinting();
    boolean isSneaking();
}
