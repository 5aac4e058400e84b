// Stand-in for PacketEvents (WrapperPlayServerPlayerInfoUpdate): adds or updates tab list entries.
package org.veltalio.libs.packetevents.wrapper.play.server;

import java.util.EnumSet;
import java.util.List;
import org.veltalio.libs.packetevents.protocol.player.GameMode;
import org.veltalio.libs.packetevents.protocol.player.UserProfile;
import org.veltalio.libs.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerPlayerInfoUpdate extends PacketWrapper<WrapperPlayServerPlayerInfoUpdate> {
    /**
     * Omits actions PacketEvents has, such as INITIALIZE_CHAT.
     */
    public enum Action { ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME }

    public static class PlayerInfo {
        private final UserProfile profile;
        private final boolean listed;
        private final int latency;
        private final GameMode gameMode;

        /**
         * Display name and chat session are dropped here; PacketEvents' PlayerInfo keeps both.
         */
        public PlayerInfo(UserProfile profile, boolean listed, int latency, GameMode gameMode, Object displayName, Object chatSession) {
            this.profile = profile;
            this.listed = listed;
            this.latency = latency;
            this.gameMode = gameMode;
        }

        @Override
        public String toString() { return profile + " listed=" + listed + " latency=" + latency + " " + gameMode; }
    }

    private final EnumSet<Action> actions;
    private final List<PlayerInfo> entries;

    public WrapperPlayServerPlayerInfoUpdate(EnumSet<Action> actions, List<PlayerInfo> entries) {
        this.actions = actions;
        this.entries = entries;
    }
}
