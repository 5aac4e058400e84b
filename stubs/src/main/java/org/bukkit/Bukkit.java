// Stand-in for the Bukkit API (org.bukkit.Bukkit): static access to the running server; only the members WidAC calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    /**
     * Replaces any earlier server, whereas Bukkit's setServer throws once a server is set.
     */
    public static void setServer(Server s) { server = s; }
    public static Server getServer() { return server; }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BanList getBanList(BanList.Type type) { return server.getBanList(type); }
}
