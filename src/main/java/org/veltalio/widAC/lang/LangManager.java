package org.veltalio.widAC.lang;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Dil dosyası (lang.yml): jar içinden veri klasörüne kaydedilir, oradan okunur.
 */
public class LangManager {

    private static final String FILE_NAME = "lang.yml";

    private final JavaPlugin plugin;
    private FileConfiguration lang;

    public LangManager(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        File file = new File(plugin.getDataFolder(), FILE_NAME);
        if (!file.exists()) plugin.saveResource(FILE_NAME, false);
        lang = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Returns the text under key with "&" colour codes turned into "§" and each {name} replaced by
     * its value; the replacements come as name, value pairs. A missing key returns the key itself.
     */
    public String get(String key, String... replacements) {
        String msg = lang.getString(key, key).replace("&", "§");
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            msg = msg.replace("{" + replacements[i] + "}", replacements[i + 1]);
        }
        return msg;
    }
}
