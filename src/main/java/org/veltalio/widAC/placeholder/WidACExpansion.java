/*
 * Exposes per-player values as PlaceholderAPI placeholders under the "widac" prefix. The score and
 * warnings values are read from the player's data through the check manager on each request. The
 * threshold and max_warnings values are fixed when the expansion is constructed.
 */
package org.veltalio.widAC.placeholder;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.veltalio.widAC.data.PlayerData;
import org.veltalio.widAC.manager.CheckManager;

public class WidACExpansion extends PlaceholderExpansion {
    private final CheckManager checkManager;
    /**
     * A fraction that is shown as a whole percentage by the threshold placeholder.
     */
    private final double cheaterThreshold;
    private final int maxWarnings;

    public WidACExpansion(CheckManager checkManager, double cheaterThreshold, int maxWarnings) {
        this.checkManager = checkManager;
        this.cheaterThreshold = cheaterThreshold;
        this.maxWarnings = maxWarnings;
    }

    @Override @NotNull
    public String getIdentifier() { return "widac"; }
    @Override @NotNull
    public String getAuthor() { return "WidAC"; }
    @Override @NotNull
    public String getVersion() { return "1.0"; }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads.
     */
    @Override
    public boolean persist() { return true; }
    @Override
    public boolean canRegister() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // A missing player yields an empty string, while an unrecognised parameter falls through
        // to null below.
        if (player == null) return "";
        // The parameter is lowercased so that "Score" and "score" resolve to the same case.
        switch (params.toLowerCase()) {
            case "score": {
                PlayerData data = checkManager.getOrCreate(player.getUniqueId());
                return String.valueOf(data.getLastConfidencePct());
            }
            case "threshold":
                // The fraction is scaled and rounded, so 0.855 gives 85.5, which rounds to 86.
                return String.valueOf((int) Math.round(cheaterThreshold * 100));
            case "warnings": {
                PlayerData data = checkManager.getOrCreate(player.getUniqueId());
                return String.valueOf(data.getWarningCount());
            }
            case "max_warnings":
                return String.valueOf(maxWarnings);
        }
        return null;
    }
}
