// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration): a YAML file read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** The file's values; empty when the file is missing or can't be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (!file.isFile()) return c;
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            if (new Yaml().load(r) instanceof Map<?, ?> m) c.root = m;
        } catch (Exception e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return c;
    }
}
