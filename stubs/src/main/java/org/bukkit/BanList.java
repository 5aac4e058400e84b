// Stand-in for the Bukkit API (org.bukkit.BanList): name bans.
package org.bukkit;

import java.util.Date;

public interface BanList {
    enum Type { NAME }

    void addBan(String target, String reason, Date expires, String source);
    boolean isBanned(String target);
}
