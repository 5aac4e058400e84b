// Stand-in for the Bukkit API (org.bukkit.World): a world has a name.
package org.bukkit;

public interface World {
    String getName();
}
