// Stand-in for the Bukkit API (org.bukkit.plugin.Plugin).
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();
    File getDataFolder();
    Logger getLogger();
    boolean isEnabled();
}
