// Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager): listeners, events and plug-in lookup.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    boolean isPluginEnabled(String name);
    void callEvent(Event event);
}
