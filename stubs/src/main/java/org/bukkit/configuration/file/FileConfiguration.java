// Stand-in for the Bukkit API (org.bukkit.configuration.file.FileConfiguration): values by dotted path into nested maps.
package org.bukkit.configuration.file;

import java.util.Map;

public abstract class FileConfiguration {
    protected Map<?, ?> root = Map.of();

    /** The value at a dotted path such as "checks.aim-ml.debug", or null. */
    public Object get(String path) {
        Object v = root;
        for (String key : path.split("\\.")) {
            if (!(v instanceof Map<?, ?> m)) return null;
            v = m.get(key);
        }
        return v;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null ? def : v.toString();
    }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
}
