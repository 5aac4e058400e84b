// Stand-in for the Bukkit API (org.bukkit.Server): the server members WidAC calls through Bukkit.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    ConsoleCommandSender getConsoleSender();
    Collection<? extends Player> getOnlinePlayers();
    BukkitScheduler getScheduler();
    Player getPlayer(UUID id);
    PluginManager getPluginManager();
    BanList getBanList(BanList.Type type);
}
