// Stand-in for PlaceholderAPI (PlaceholderAPI): replaces %identifier_params% through the registered expansions.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private static final Pattern TOKEN = Pattern.compile("%([^%_\\s]+)_([^%]*)%");

    public static String setPlaceholders(OfflinePlayer player, String text) {
        return TOKEN.matcher(text).replaceAll(m -> {
            PlaceholderExpansion e = PlaceholderExpansion.registered(m.group(1));
            String v = e == null ? null : e.onRequest(player, m.group(2));
            return Matcher.quoteReplacement(v == null ? m.group() : v);
        });
    }
}
