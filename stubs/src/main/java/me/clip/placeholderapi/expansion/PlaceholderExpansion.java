// Stand-in for PlaceholderAPI (PlaceholderExpansion): an expansion registers under its identifier.
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    public static PlaceholderExpansion registered(String identifier) {
        return REGISTERED.get(identifier.toLowerCase(Locale.ROOT));
    }

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    public boolean canRegister() { return true; }

    public String onRequest(OfflinePlayer player, String params) { return null; }

    public boolean register() {
        if (!canRegister()) return false;
        REGISTERED.put(key(), this);
        return true;
    }

    public boolean isRegistered() { return REGISTERED.get(key()) == this; }

    public void unregister() { REGISTERED.remove(key(), this); }

    private String key() { return getIdentifier().toLowerCase(Locale.ROOT); }
}
