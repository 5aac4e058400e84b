// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin): base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private String name;
    private File dataFolder;
    private FileConfiguration config;
    private volatile boolean enabled;

    /**
     * Does no class-loader check, unlike Bukkit, whose constructor throws unless a plug-in class
     * loader loaded the class.
     */
    public JavaPlugin() {}

    /** Called by the server after instantiation: name and commands from plugin.yml; log lines go to out. */
    public final void init(String name, File dataFolder, Collection<?> commandNames, Consumer<String> out) {
        this.name = name;
        this.dataFolder = dataFolder;
        for (Object c : commandNames) commands.put(c.toString().toLowerCase(Locale.ROOT), new PluginCommand(c.toString()));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String prefix = "[" + r.getLevel().getName() + "] [" + name + "] ";
                out.accept(prefix + r.getMessage());
                if (r.getThrown() != null) out.accept(prefix + r.getThrown());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    /** Calls onEnable/onDisable when the state changes. */
    public final void setEnabled(boolean on) {
        if (enabled == on) return;
        enabled = on;
        if (on) onEnable();
        else onDisable();
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    public final boolean isEnabled() { return enabled; }
    public final String getName() { return name; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }
    public final Server getServer() { return Bukkit.getServer(); }
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Loads only the file in the data folder; Bukkit also sets the jar's config.yml as defaults,
     * which this stub does not.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Copies the resource at path from the plug-in jar into the data folder. */
    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        // Returns silently when the file exists; Bukkit logs a warning in that case.
        if (out.exists() && !replace) return;
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("No resource " + path + " in " + name);
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A resource of the plug-in's own class loader (its jar first), or null. */
    public InputStream getResource(String path) {
        ClassLoader cl = getClass().getClassLoader();
        URL url = cl instanceof URLClassLoader u ? u.findResource(path) : null;
        if (url == null) url = cl.getResource(path);
        try {
            if (url == null) return null;
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
